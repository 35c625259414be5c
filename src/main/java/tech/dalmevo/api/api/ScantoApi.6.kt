package tech.dalmevo.api.api

import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.response.HttpResponse
import io.ktor.client.response.readText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import kotlinx.io.core.use
import kotlinx.serialization.json.Json
import kotlinx.serialization.internal.HashMapSerializer
import kotlinx.serialization.internal.StringSerializer
import tech.dalmevo.api.config.UserConfiguration
import tech.dalmevo.api.tech.scanto.api.model.LoginResultData
import tech.dalmevo.api.tech.scanto.api.model.UserProfileData

class ScantoApi {

    /**
     * Must be set before a successful login, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mUserConfiguration: UserConfiguration
    private var mAppUserData: LoginResultData? = null

    private val TAG: String

    private val client: HttpClient

    suspend fun loginAppUser(email: String, password: String): LoginResultData {

        val response: HttpResponse = client.request {
            method = HttpMethod.Post
            apiUrl("/app/v1/user/auth")
            val map = HashMap<String, String>()
            map["email"] = email
            map["password"] = password
            val requestBody = Json.stringify(HashMapSerializer(StringSerializer, StringSerializer), map)
            body = TextContent(requestBody, ContentType.Application.Json)
        }

        // use closes the response even when parsing throws.
        response.use {
            val content = response.readText()
            log(TAG, "<----------$content")
            // The nonstrict parser ignores keys that LoginResultData does not declare.
            val data = Json.nonstrict.parse(LoginResultData.serializer(), content)
            // Only code 0 counts as success; any other result is still returned, but the stored
            // login data and cached profile fields stay as they were.
            if (data.code == 0) {
                // A fresh login drops the profile details cached for the previous user
                mUserConfiguration.mUserAge = null
                mUserConfiguration.mUserGender = null
                mAppUserData = data
            }
            return data
        }
    }


    suspend fun registerAppUser(
        email: String, password: String, name: String,
        gender: String?, birthDate: String?
    ): UserProfileData {

        val response: HttpResponse = client.request {
            method = HttpMethod.Post
            apiUrl("/app/v1/user")
            val map = HashMap<String, String>()
            map["email"] = email
            map["password"] = password
            map["name"] = name
            // Absent optional fields are left out of the JSON, not sent as null.
            if (gender != null) {
                map["gender"] = gender
            }
            if (birthDate != null) {
                map["birthdate"] = birthDate
            }
            val requestBody = Json.stringify(HashMapSerializer(StringSerializer, StringSerializer), map)
            body = TextContent(requestBody, ContentType.Application.Json)
        }

        response.use {
            val content = response.readText()
            log(TAG, "<----------$content")
            // Returned as parsed, with no code check and no change to stored state.
            return Json.nonstrict.parse(UserProfileData.serializer(), content)
        }
    }
}
