package tech.dalmevo.api.api

import io.ktor.client.HttpClient
import io.ktor.client.call.call
import io.ktor.client.call.receive
import io.ktor.client.features.ExpectSuccess
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.response.HttpResponse
import io.ktor.client.response.readText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import kotlinx.io.core.use
import kotlinx.serialization.internal.HashMapSerializer
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.Json
import tech.dalmevo.api.tech.scanto.api.model.LoginResultData
import tech.dalmevo.api.tech.scanto.api.model.ReportResultData
import tech.dalmevo.api.tech.scanto.api.model.UserProfileData

open class ScantoApi(
    private val baseUrl: String,
    private val apiKey: String,
    private val webAppBaseUrl: String? = null,
    loggingLevel: LogLevel = LogLevel.BODY
) {

    private var mAppUserData: LoginResultData? = null
    private val TAG = "ScantoApi"

    private val client: HttpClient = HttpClient {
        // Non-strict JSON ignores unknown keys, so extra fields the server adds do not break
        // decoding.
        install(JsonFeature) { serializer = KotlinxSerializer(json = Json.nonstrict) }
        install(Logging) { level = loggingLevel }
        // ExpectSuccess makes a non-2xx response throw before the body is read, so these suspend
        // functions fail with an exception instead of returning a result.
        install(ExpectSuccess)
    }

    suspend fun reportFalsePositive(scanId: String, message: String): ReportResultData {
        val map: HashMap<String, String> = hashMapOf("scanId" to scanId, "message" to message)
        // The body is a flat string map, e.g. {"scanId":"abc","message":"hi"}.
        val json = Json.stringify(HashMapSerializer(StringSerializer, StringSerializer), map)

        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Post
        builder.apiUrl("/app/v1/report")

        builder.body = TextContent(text = json, contentType = ContentType.Application.Json)
        log(TAG, "body=$json")

        // The response is read as raw text so it can be logged, and `use` releases it once parsed.
        return client.call(builder).receive<HttpResponse>().use {
            val str = it.readText()
            log(TAG, "<---------- $str")
            Json.nonstrict.parse(ReportResultData.serializer(), str)
        }
    }

    suspend fun getReportStatus(reportId: String): ReportResultData {
        val builder = HttpRequestBuilder()
        log(TAG, "getReportStatus")
        builder.method = HttpMethod.Get
        builder.apiUrl("/app/v1/report/$reportId")
        return client.call(builder).receive<HttpResponse>().use {
            val str = it.readText()
            log(TAG, "<---------- $str")
            Json.nonstrict.parse(ReportResultData.serializer(), str)
        }
    }

    fun getLoggedInAppUser(): UserProfileData? {
        return mAppUserData as UserProfileData?
    }

    /**
     * Logged in means a login result is currently held.
     */
    fun isLoggedIn(): Boolean {
        return mAppUserData != null
    }
}
