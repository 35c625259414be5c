package tech.dalmevo.api.api

import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.response.HttpResponse
import io.ktor.client.response.readText
import io.ktor.http.HttpMethod
import kotlinx.io.core.use
import kotlinx.serialization.json.Json
import tech.dalmevo.api.config.ServerConfiguration
import tech.dalmevo.api.config.UserConfiguration
import tech.dalmevo.api.log.PlatformLogger
import tech.dalmevo.api.model.BaseData
import tech.dalmevo.api.tech.scanto.api.model.LoginResultData
import tech.dalmevo.api.tech.scanto.api.model.UserProfileData
import tech.dalmevo.api.tech.scanto.api.utils.MultiPartContent

class ScantoApi(val logger: PlatformLogger?) {

    private lateinit var mUserConfiguration: UserConfiguration
    private lateinit var mServerConfiguration: ServerConfiguration
    private lateinit var mDefaultUserId: String
    private var mAppUserData: LoginResultData? = null
    private var mDefaultAge: Int? = null
    private var mDefaultGender: String? = null
    private val TAG = "ScantoApi"
    private val client: HttpClient = HttpClient { }

    // region app api


    /**
     * This function is used to upload an image file as an avatar.
     * @param imageBytes a ByteArray representing the avatar to display
     * @return the user's account data
     */
    suspend fun updateAppUserAvatar(imageBytes: ByteArray): UserProfileData {
        log(TAG, "updateAppUserAvatar image size=${imageBytes.size}")
        val response = client.request<HttpResponse> {
            method = HttpMethod.Post
            apiUrl("/app/v1/user/avatar")
            body = MultiPartContent.build {
                add("avatar", filename = "avatar.jpg") {
                    writeFully(imageBytes, 0, imageBytes.size)
                }
            }
        }
        // use closes the response after its body is read, including when parsing throws.
        response.use {
            val str = it.readText()
            log(TAG, "<---------- $str")
            // Json.nonstrict ignores keys that UserProfileData does not declare.
            val result = Json.nonstrict.parse(UserProfileData.serializer(), str)
            // With no logged-in user data, as after logout, nothing is cached, but the parsed
            // profile is still returned.
            mAppUserData?.apply {
                this.copyUserProfileData(result)
            }
            return result
        }
    }

    /**
     * This function is used to log out the user.
     * @return base scanto api data class
     */
    suspend fun logoutAppUser(): BaseData {
        val response = client.request<HttpResponse> {
            method = HttpMethod.Delete
            apiUrl("/app/v1/user/auth")
        }
        response.use {
            val str = it.readText()
            log(TAG, "<---------- $str")
            val result = Json.nonstrict.parse(BaseData.serializer(), str)
            // Only code 0 resets the session; any other code leaves the user id, age, gender and
            // cached login data unchanged.
            if (result.code == 0) {
                // The lateinit properties mUserConfiguration and mDefaultUserId must be assigned
                // by this point, or reading them throws UninitializedPropertyAccessException.
                mUserConfiguration.mUserId = mDefaultUserId
                mUserConfiguration.mUserAge = mDefaultAge
                mUserConfiguration.mUserGender = mDefaultGender
                mAppUserData = null
            }
            return result
        }
    }

    // endregion

    /**
     * Base URL of the staging or the production server.
     */
    enum class DevMode(val value: String) {
        STAGING("https://api.stage.company.example"),
        PRODUCTION("https://api.company.example")
    }
}
