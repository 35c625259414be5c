package tech.dalmevo.api.tech.scanto.api.model

import kotlinx.serialization.Serializable

@Serializable
open class UserProfileData(
    var code: Int = -1,
    var message: String? = null,
    var id: String? = null,
    var email: String? = null,
    var name: String? = null,
    var gender: String? = null,
    var birthdate: String? = null,
    var avatar: String? = null
)
