package tech.dalmevo.api.api

import io.ktor.client.HttpClient
import io.ktor.client.call.call
import io.ktor.client.call.receive
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.response.HttpResponse
import io.ktor.client.response.readText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import kotlinx.io.core.use
import kotlinx.serialization.internal.HashMapSerializer
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.Json
import tech.dalmevo.api.tech.scanto.api.model.LoginResultData
import tech.dalmevo.api.tech.scanto.api.model.UserProfileData

// This file shows part of the ScantoApi class: the calls that update the signed-in
// user's profile and fetch it, with their shared request and response handling.
// Members used here but declared elsewhere in the class:
//   suspend fun HttpRequestBuilder.apiUrl(path: String)
//   private fun log(tag: String, message: String)
open class ScantoApi(private val TAG : String, httpEngine : HttpClientEngine) {

    /**
     * While this is null, profile calls still return the parsed profile but no cached session data
     * is updated.
     */
    private var mAppUserData : LoginResultData? = null

    private val client = HttpClient(httpEngine)

    suspend fun updateAppUser(email : String? = null, password : String? = null,
                              name : String? = null, gender : String? = null,
                              birthdate : String? = null
    ) : UserProfileData? = client.call {
        method = HttpMethod.Patch
        apiUrl("/app/v1/user")

        //build key-value pairs
        val keyvalues = HashMap<String, String>()
        // Only non-null arguments become keys, so the PATCH carries just the fields being changed;
        // with every argument null the body is "{}".
        if(email != null)
            keyvalues["email"] = email
        if(password != null)
            keyvalues["password"] = password
        if(name != null)
            keyvalues["name"] = name
        if(gender != null)
            keyvalues["gender"] = gender
        if(birthdate != null)
            keyvalues["birthdate"] = birthdate

        //add key-values in json format as http request body.
        val httpBodyJson = Json.stringify(HashMapSerializer(StringSerializer, StringSerializer), keyvalues)
        body = TextContent(httpBodyJson, ContentType.Application.Json)

        // the password is masked so it never reaches the log
        val loggedKeyValues = HashMap(keyvalues)
        // The body was already serialized above, so masking this copy leaves the sent password
        // unchanged.
        if(loggedKeyValues.containsKey("password"))
            loggedKeyValues["password"] = "***"
        log(TAG, "body=${Json.stringify(HashMapSerializer(StringSerializer, StringSerializer), loggedKeyValues)}")

    }.receive<HttpResponse>().use { response ->
        val httpResponseBody : String = response.readText()
        log(TAG, "<---------- $httpResponseBody")
        // Nonstrict parsing ignores response keys that UserProfileData lacks; malformed JSON
        // throws out of the call.
        val userProfile = Json.nonstrict.parse(UserProfileData.serializer(), httpResponseBody)

        //-----------------------------------------------------------------
        //[session data is updated not only when login is done]
        //-----------------------------------------------------------------
        mAppUserData?.copyUserProfileData(userProfile)
        // This returns from the use block; the response is closed before the profile reaches the
        // caller.
        return@use userProfile
    }

    suspend fun getAppUserProfile() : UserProfileData?
    {
        // This is the same path as the PATCH in updateAppUser, and the response handling below
        // matches it.
        return client.call {
            log(TAG, "getAppUserProfile")
            method = HttpMethod.Get
            apiUrl("/app/v1/user")

        }.receive<HttpResponse>().use { response ->
            val httpResponseBody : String = response.readText()
            log(TAG, "<---------- $httpResponseBody")
            val userProfile = Json.nonstrict.parse(UserProfileData.serializer(), httpResponseBody)
            //-----------------------------------------------------------------
            //[session data is updated not only when login is done]
            //-----------------------------------------------------------------
            mAppUserData?.copyUserProfileData(userProfile)
            return@use userProfile
        }
    }

}
