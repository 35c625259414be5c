package tech.dalmevo.api.tech.scanto.api.model

import kotlinx.serialization.Serializable

@Serializable
class CollectionData(val id: String, val name: String)
