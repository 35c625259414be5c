package tech.dalmevo.api.api

import io.ktor.client.HttpClient
import io.ktor.client.call.call
import io.ktor.client.call.receive
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.response.HttpResponse
import io.ktor.client.response.readText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.takeFrom
import io.ktor.http.content.TextContent
import kotlinx.io.core.use
import kotlinx.serialization.json.Json
import kotlinx.serialization.internal.HashMapSerializer
import kotlinx.serialization.internal.StringSerializer
import tech.dalmevo.api.config.ServerConfiguration
import tech.dalmevo.api.config.UserConfiguration
import tech.dalmevo.api.log.PlatformLogger
import tech.dalmevo.api.model.AuthData
import tech.dalmevo.api.tech.scanto.api.model.LoginResultData

@Suppress("BlockingMethodInNonBlockingContext")
open class ScantoApi {
    private lateinit var mUserConfiguration: UserConfiguration
    private lateinit var mServerConfiguration: ServerConfiguration
    private var mDefaultUserId: String? = null
    private var mAuthData: AuthData? = null
    private var mAppUserData: LoginResultData? = null
    private var mDefaultAge: Int? = null
    private var mDefaultGender: String? = null
    private val TAG = ScantoApi::class.simpleName ?: "VISAGE"
    private val client: HttpClient = HttpClient()
    private val logger: PlatformLogger? = null

    fun setBaseUrl(url: String) {
        mServerConfiguration.mBaseUrl = url
    }

    @Synchronized
    fun setServerConfiguration(serverConfiguration: ServerConfiguration) {
        mServerConfiguration = serverConfiguration
        // Drops any token from the previous server, so the next authenticated call has to run
        // postAuth again.
        mAuthData = null
    }

    fun getServerConfiguration(): ServerConfiguration? {
        return mServerConfiguration
    }

    fun getUserConfiguration(): UserConfiguration? {
        return mUserConfiguration
    }

    @Synchronized
    fun setUserConfiguration(userConfiguration: UserConfiguration) {
        mUserConfiguration = userConfiguration
        // The configured age and gender become the defaults.
        mDefaultAge = mUserConfiguration.mUserAge
        mDefaultGender = mUserConfiguration.mUserGender
    }

    /**
     * Both configurations must be set first; otherwise reading the lateinit fields throws.
     */
    @Synchronized
    suspend fun postAuth(): AuthData {
        val reqBuilder = HttpRequestBuilder()
        reqBuilder.method = HttpMethod.Post
        reqBuilder.header(
            "Scanto-User-ID",
            mUserConfiguration.mUserId
        )
        reqBuilder.header(
            "Scanto-User-ID",
            mUserConfiguration.mUserId
        )
        reqBuilder.url {
            takeFrom(mServerConfiguration.mBaseUrl)
            // This replaces any path given in the base URL, so only its scheme, host and port are
            // used.
            encodedPath = "/app/v1/auth"
        }
        val serializer = HashMapSerializer(
            StringSerializer, StringSerializer
        )
        val params = HashMap<String, String>()
        params["key"] = mServerConfiguration.mAppKey
        params["secret"] = mServerConfiguration.mAppSecret
        val body: String = Json.stringify(serializer, params)
        reqBuilder.body = TextContent(body, ContentType.Application.Json)
        // the app secret is masked in the logged body
        val loggedParams = HashMap(params)
        loggedParams["secret"] = "***"
        log(TAG, "body=" + Json.stringify(serializer, loggedParams))
        // use closes the response once its text has been read.
        val response = client.call(reqBuilder).receive<HttpResponse>().use {
            val contents = it.readText()
            log(TAG, "<---------- $contents")
            contents
        }
        // The nonstrict parser ignores response fields that AuthData does not declare.
        val authData = Json.nonstrict.parse(AuthData.serializer(), response)
        val accessToken = authData.token
        // Only a response with a token replaces the stored auth data. Without one, the earlier
        // auth data is kept, but the parsed result is still returned.
        if (accessToken != null && accessToken.length >= 0) {
            mAuthData = authData
        }
        return authData
    }

    companion object {
        private var mScantoApi: ScantoApi? = null
    }

}
