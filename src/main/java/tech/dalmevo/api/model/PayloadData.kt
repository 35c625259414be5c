package tech.dalmevo.api.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A matched item as the scan call returns it; code and message tell a miss or an error.
 * Gson stores it too, by the same field names.
 */
@Serializable
class PayloadData(
    val scanId: String? = null,
    val itemId: String? = null,
    val name: String? = null,
    val code: Int = -1,
    val width: Int = 0,
    val height: Int = 0,
    val imageUrl: String? = null,
    val url: String? = null,
    val html: String? = null,
    val ocr: List<String>? = null,
    val score: Float = 0f,
    val message: String? = null,
    val time: Int = 0,
    val collectionId: String? = null
) {
    fun isSuccess(): Boolean = code == 0

    companion object {
        fun parseData(text: String): PayloadData = Json.nonstrict.parse(serializer(), text)
    }
}
