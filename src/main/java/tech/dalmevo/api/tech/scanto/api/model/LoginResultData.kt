package tech.dalmevo.api.tech.scanto.api.model

import kotlinx.serialization.Serializable

/**
 * The logged-in user's profile with the token that the server's user calls take.
 */
@Serializable
class LoginResultData(var token: String? = null) : UserProfileData() {
    fun copyUserProfileData(profile: UserProfileData) {
        id = profile.id
        email = profile.email
        name = profile.name
        gender = profile.gender
        birthdate = profile.birthdate
        avatar = profile.avatar
    }
}
