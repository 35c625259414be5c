package tech.dalmevo.api.api

import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.response.HttpResponse
import io.ktor.client.response.readText
import io.ktor.http.HttpMethod
import kotlinx.io.core.use
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import tech.dalmevo.api.model.BaseData
import tech.dalmevo.api.model.CollectionResultData
import tech.dalmevo.api.model.PayloadData
import tech.dalmevo.api.tech.scanto.api.model.CollectionData
import tech.dalmevo.api.tech.scanto.api.utils.MultiPartContent

open class ScantoApi(scantoClient: ScantoClient) {

    companion object

    private val TAG = ScantoApi::class.java.name

    private val client: HttpClient = scantoClient.httpClient()


    suspend fun getCollections(): CollectionResultData =
        client.request<HttpResponse> {
            method = HttpMethod.Get
            apiUrl("/app/v1/collection")
        }.use { response ->
            val responseText = response.readText()
            log(TAG, "<---------- $responseText")
            // The cast throws if the body is not a JSON object.
            val jsonObj = Json.nonstrict.parseJson(responseText) as JsonObject
            val total = jsonObj["total"].int
            val result = jsonObj.getArray("result")
            val collections = result.map {
                // Each item is turned back into text and parsed with strict Json, so an unknown
                // key inside a collection entry fails the whole call, unlike the nonstrict parses
                // around it.
                Json.parse(CollectionData.serializer(), it.jsonObject.toString())
            }
            // The same body is parsed a second time to read the top-level code and message that
            // sit beside total and result.
            val baseData = Json.nonstrict.parse(BaseData.serializer(), responseText)

            CollectionResultData(total, collections, baseData.code, baseData.message)

        }

    suspend fun scan(
        imageBytes: ByteArray,
        collectionId: String? = null
    ): PayloadData? =
        client.request<HttpResponse> {
            method = HttpMethod.Post
            // When given, collectionId goes both into the path and into a multipart field.
            if (collectionId != null) {
                apiUrl("/app/v1/scan/$collectionId")
            } else {
                apiUrl("/app/v1/scan")
            }
            // Multipart body carrying the image and, when given, the target collection
            body = MultiPartContent.build {
                if (collectionId != null) {
                    add("collectionId", collectionId)
                }
                add("image", "image.jpg") {
                    writeFully(imageBytes, 0, imageBytes.size)
                }
            }
        }.use { response ->
            val responseText = response.readText()
            log(TAG, "<---------- $responseText")
            PayloadData.parseData(responseText)
        }

}
