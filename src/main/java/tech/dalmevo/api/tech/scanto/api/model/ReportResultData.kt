package tech.dalmevo.api.tech.scanto.api.model

import kotlinx.serialization.Serializable

@Serializable
class ReportResultData(
    val code: Int = -1,
    val message: String? = null,
    val reportId: String? = null,
    val status: String? = null
)
