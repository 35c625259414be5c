package tech.dalmevo.api.model

import tech.dalmevo.api.tech.scanto.api.model.ScanHistoryData

class ScanHistoryResultData(val total: Int, val result: List<ScanHistoryData>, val code: Int, val message: String?)
