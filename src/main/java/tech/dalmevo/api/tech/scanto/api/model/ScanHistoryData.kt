package tech.dalmevo.api.tech.scanto.api.model

import kotlinx.serialization.Serializable

@Serializable
class ScanHistoryData(val scanId: String, val itemId: String?, val name: String?, val time: Int)
