package tech.dalmevo.api.api

import io.ktor.client.HttpClient
import io.ktor.client.call.call
import io.ktor.client.call.receive
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.response.HttpResponse
import io.ktor.client.response.readText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import kotlinx.io.core.use
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.internal.HashMapSerializer
import kotlinx.serialization.internal.StringSerializer
import tech.dalmevo.api.model.BaseData
import tech.dalmevo.api.model.PayloadData
import tech.dalmevo.api.model.ScanHistoryResultData
import tech.dalmevo.api.tech.scanto.api.model.ScanHistoryData

// The scan and scan-history requests build a request, send it and parse the reply.
open class ScantoApi {

    companion object

    private val TAG = ScantoApi::class.java.simpleName

    private val client = HttpClient()

    suspend fun scan(url: String, collectionId: String? = null): PayloadData {
        log(TAG, "scan url=$url")
        val response = client.call(HttpRequestBuilder().apply {
            method = HttpMethod.Post
            if (collectionId != null) {
                apiUrl("/app/v1/scan/$collectionId")
            } else {
                apiUrl("/app/v1/scan")
            }
            // The body is {"fileUrl": url}.
            val jsonString = Json.stringify(
                HashMapSerializer(StringSerializer, StringSerializer),
                HashMap<String, String>().apply { put("fileUrl", url) })
            body = TextContent(jsonString, ContentType.Application.Json)
            log(TAG, "body=$jsonString")
        }).receive<HttpResponse>()

        // use closes the response once its text is read, even if parsing throws.
        return response.use {
            val responseStrign = it.readText()
            log(TAG, "<---------- $responseStrign")
            PayloadData.parseData(responseStrign)
        }
    }

    suspend fun getScanHistory(count: Int?, offset: Int?): ScanHistoryResultData {
        log(TAG, "getScanHistory")
        val response = client.call(HttpRequestBuilder().apply {
            method = HttpMethod.Get
            apiUrl("/app/v1/history")
            // A null count or offset leaves that query parameter out.
            if (count != null) {
                parameter("count", count)
            }
            if (offset != null) {
                parameter("offset", offset)
            }
        }).receive<HttpResponse>()
        return response.use {
            val responseStrign = it.readText()
            log(TAG, "<---------- $responseStrign")
            // The reply must be a JSON object; any other top-level value makes this cast throw.
            val jsonObject = Json.nonstrict.parseJson(responseStrign) as JsonObject
            // A reply without "total" throws here, before any item is parsed.
            val total = jsonObject["total"]!!.int
            val array = jsonObject.getArray("result")
            val resultList = ArrayList<ScanHistoryData>().apply {
                // An empty array gives 0..-1, so no items are added.
                IntRange(0, array.size - 1).forEach { index ->
                    add(Json.parse(ScanHistoryData.serializer(), array.getObject(index).toString()))
                }
            }
            // The reply is parsed a second time, and non-strict parsing lets BaseData skip "total"
            // and "result".
            val base = Json.nonstrict.parse(BaseData.serializer(), responseStrign)
            ScanHistoryResultData(total = total, result = resultList, code = base.code, message = base.message)
        }
    }

}
