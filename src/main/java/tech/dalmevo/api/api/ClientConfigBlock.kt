package tech.dalmevo.api.api

import io.ktor.client.HttpClientConfig

/**
 * One shared, stateless instance is enough because nothing is configured.
 */
internal object ClientConfigBlock : Function1<HttpClientConfig<*>, Unit> {
    // The client is used with its default configuration.
    override fun invoke(config: HttpClientConfig<*>) {
    }
}
