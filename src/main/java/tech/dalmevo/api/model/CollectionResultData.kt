package tech.dalmevo.api.model

import tech.dalmevo.api.tech.scanto.api.model.CollectionData

class CollectionResultData(val total: Int, val result: List<CollectionData>, val code: Int, val message: String?)
