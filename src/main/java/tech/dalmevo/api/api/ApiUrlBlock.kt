/*
 * Points a Ktor URL builder at the server: it copies in the configured base URL, then sets the
 * path.
 */
package tech.dalmevo.api.api

import io.ktor.http.URLBuilder
import io.ktor.http.takeFrom

internal class ApiUrlBlock(private val api: ScantoApi, private val path: String) :
    Function2<URLBuilder, URLBuilder, Unit> {
    override fun invoke(builder: URLBuilder, it: URLBuilder) {
        builder.takeFrom(api.mServerConfiguration.mBaseUrl)
        // This runs after takeFrom, so the given path replaces whatever path the base URL carried.
        builder.encodedPath = path
    }
}
