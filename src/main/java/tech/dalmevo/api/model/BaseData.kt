package tech.dalmevo.api.model

import kotlinx.serialization.Serializable

/**
 * Code 0 means success; the message says why otherwise.
 */
@Serializable
open class BaseData(val code: Int = -1, val message: String? = null)
