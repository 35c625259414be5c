package tech.dalmevo.api.model

import kotlinx.serialization.Serializable
import tech.dalmevo.api.utils.Utils

/**
 * The app's access token and its expiry as epoch milliseconds.
 */
@Serializable
class AuthData(val token: String? = null, val expireInMillis: Long? = null) {
    fun base64Token(): String = Utils.encodeBase64(token!!.toByteArray())
}
