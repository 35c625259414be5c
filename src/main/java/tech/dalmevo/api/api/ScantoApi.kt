/*
 * Wraps a JSON-over-HTTP API in a Ktor client, with one shared instance that the companion's init
 * creates and fills with user and server configuration. Each public suspend method builds a
 * request and passes it through apiUrl, which adds auth and user/device headers, then sends it,
 * reads the whole body as text, logs it and parses it with kotlinx.serialization. The auth token
 * in mAuthData is fetched lazily: apiUrl calls postAuth whenever the token is absent or expired.
 * The app-user session in mAppUserData is set by a successful login, refreshed by the profile
 * calls and cleared by logout, which also puts back the default user id, age and gender. init must
 * run first, because both configurations are lateinit.
 */
package tech.dalmevo.api.api

import io.ktor.client.HttpClient
import io.ktor.client.call.call
import io.ktor.client.call.receive
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.response.HttpResponse
import io.ktor.client.response.readText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.takeFrom
import io.ktor.http.content.TextContent
import kotlinx.io.core.use
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.internal.HashMapSerializer
import kotlinx.serialization.internal.StringSerializer
import tech.dalmevo.api.config.ServerConfiguration
import tech.dalmevo.api.config.UserConfiguration
import tech.dalmevo.api.log.PlatformLogger
import tech.dalmevo.api.millis
import tech.dalmevo.api.model.AuthData
import tech.dalmevo.api.model.BaseData
import tech.dalmevo.api.model.CollectionResultData
import tech.dalmevo.api.model.PayloadData
import tech.dalmevo.api.model.ScanHistoryResultData
import tech.dalmevo.api.tech.scanto.api.model.CollectionData
import tech.dalmevo.api.tech.scanto.api.model.LoginResultData
import tech.dalmevo.api.tech.scanto.api.model.ReportResultData
import tech.dalmevo.api.tech.scanto.api.model.ScanHistoryData
import tech.dalmevo.api.tech.scanto.api.model.UserProfileData
import tech.dalmevo.api.tech.scanto.api.utils.MultiPartContent

@Suppress("BlockingMethodInNonBlockingContext")
open class ScantoApi(private val logger: PlatformLogger?) {
    /**
     * Supplies the values sent as user and device headers; reading it before init or
     * setUserConfiguration throws UninitializedPropertyAccessException.
     */
    private lateinit var mUserConfiguration: UserConfiguration
    /**
     * Internal, so code in the same module can read it; setBaseUrl changes this object in place
     * instead of replacing it.
     */
    internal lateinit var mServerConfiguration: ServerConfiguration
    /**
     * Set once by init; logoutAppUser writes it back into mUserId.
     */
    private lateinit var mDefaultUserId: String
    /**
     * Holds the last postAuth result that carried a non-empty token; while it is null, apiUrl
     * authenticates before the next request is sent.
     */
    private var mAuthData: AuthData? = null
    /**
     * Non-null only between a successful loginAppUser and a successful logoutAppUser; its token
     * becomes the Scanto-User-Token header.
     */
    private var mAppUserData: LoginResultData? = null
    /**
     * Defaults that logout restores; only setUserConfiguration sets them, so after init alone both
     * stay null.
     */
    private var mDefaultAge: Int? = null
    private var mDefaultGender: String? = null
    /**
     * Falls back to the literal when the class has no simple name.
     */
    private val TAG = ScantoApi::class.simpleName ?: "VISAGE"
    /**
     * Each instance owns its own client, so a fresh init also brings a fresh client.
     */
    private val client: HttpClient = HttpClient(ClientConfigBlock)

    /**
     * The cached token is kept, unlike with setServerConfiguration, so later requests still carry
     * the token issued under the old URL.
     */
    fun setBaseUrl(url: String) {
        mServerConfiguration.mBaseUrl = url
    }

    @Synchronized
    fun setServerConfiguration(serverConfiguration: ServerConfiguration) {
        mServerConfiguration = serverConfiguration
        // Clearing the token makes the next apiUrl call authenticate again with the new key and
        // secret.
        mAuthData = null
    }

    fun getServerConfiguration(): ServerConfiguration? {
        return mServerConfiguration
    }

    fun getUserConfiguration(): UserConfiguration? {
        return mUserConfiguration
    }

    @Synchronized
    fun setUserConfiguration(userConfiguration: UserConfiguration) {
        mUserConfiguration = userConfiguration
        // Records the incoming age and gender as the values logoutAppUser restores after an app
        // user leaves.
        mDefaultAge = mUserConfiguration.mUserAge
        mDefaultGender = mUserConfiguration.mUserGender
    }

    /**
     * Posts the app key and secret as JSON and returns the parsed AuthData; apiUrl calls it on
     * demand, and callers may also call it directly.
     */
    @Synchronized
    suspend fun postAuth(): AuthData {
        val reqBuilder = HttpRequestBuilder()
        reqBuilder.method = HttpMethod.Post
        reqBuilder.header(
            "Scanto-User-ID",
            mUserConfiguration.mUserId
        )
        reqBuilder.header(
            "Scanto-User-ID",
            mUserConfiguration.mUserId
        )
        reqBuilder.url {
            takeFrom(mServerConfiguration.mBaseUrl)
            encodedPath = "/app/v1/auth"
        }
        // Serializing a String-to-String map gives a flat JSON object such as
        // {"key":"…","secret":"…"}.
        val serializer = HashMapSerializer(
            StringSerializer, StringSerializer
        )
        val params = HashMap<String, String>()
        params["key"] = mServerConfiguration.mAppKey
        params["secret"] = mServerConfiguration.mAppSecret
        val body: String = Json.stringify(serializer, params)
        reqBuilder.body = TextContent(body, ContentType.Application.Json)
        // the app secret is masked in the logged body
        val loggedParams = HashMap(params)
        loggedParams["secret"] = "***"
        log(TAG, "body=" + Json.stringify(serializer, loggedParams))
        // use closes the response once its text has been read, and the text becomes the block's
        // result.
        val response = client.call(reqBuilder).receive<HttpResponse>().use {
            val contents = it.readText()
            log(TAG, "<---------- $contents")
            contents
        }
        // The nonstrict parser ignores response fields that AuthData does not declare.
        val authData = Json.nonstrict.parse(AuthData.serializer(), response)
        val accessToken = authData.token
        // Only a response with a non-empty token replaces the stored auth data. Without one, the
        // earlier auth data is kept, but the parsed result is still returned.
        if (accessToken != null && accessToken.length > 0) {
            mAuthData = authData
        }
        return authData
    }

    // Re-authenticates when the token is missing or expired, then adds the auth and
    // user/device headers and points the request at the configured base URL.
    @Synchronized
    internal suspend fun HttpRequestBuilder.apiUrl(path: String) {
        // The token counts as expired once expireInMillis is no longer above millis; for example,
        // 5000 against 5000 triggers postAuth.
        if (mAuthData == null || mAuthData?.expireInMillis!! <= millis) {
            log(TAG, "auth null or expire. re-auth!!")
            postAuth();
        }
        // postAuth can leave mAuthData null when no token came back, and then the request goes out
        // without an Authorization header.
        if (mAuthData != null) {
            this.header(HttpHeaders.Authorization, "Bearer ${mAuthData!!.base64Token()}")
        }

        this.apply {
            header("Scanto-User-ID", mUserConfiguration.mUserId)

            if (mUserConfiguration.mUserGender != null) {
                header("Scanto-User-Gender", mUserConfiguration.mUserGender)
            }
            if (mUserConfiguration.mUserAge != null) {
                header("Scanto-User-Age", mUserConfiguration.mUserAge)
            }
            if (mUserConfiguration.mUserLatitude != null) {
                header("Scanto-User-Lat", mUserConfiguration.mUserLatitude)
            }
            if (mUserConfiguration.mUserLongitude != null) {
                header("Scanto-User-Lng", mUserConfiguration.mUserLongitude)
            }
            if (mUserConfiguration.mDeviceType != null) {
                header("Scanto-Device-Type", mUserConfiguration.mDeviceType)
            }
            if (mUserConfiguration.mDeviceModel != null) {
                header("Scanto-Device-Model", mUserConfiguration.mDeviceModel)
            }
            if (mUserConfiguration.mDeviceVersion != null) {
                header("Scanto-Device-Version", mUserConfiguration.mDeviceVersion)
            }
            if (mUserConfiguration.mAppVersion != null) {
                header("Scanto-App-Version", mUserConfiguration.mAppVersion)
            }
            // Adds the logged-in app user's session token, so user-scoped endpoints see who is
            // signed in.
            if (mAppUserData != null) {
                header("Scanto-User-Token", mAppUserData?.token)
            }
        }

        this.url {
            // The path is joined to the base URL as plain text, and takeFrom replaces whatever URL
            // the builder held before.
            takeFrom(mServerConfiguration.mBaseUrl + path)
        }

        // Logs the full target URL before the request is sent.
        log("ScantoApi", "----------> ${mServerConfiguration.mBaseUrl + path}")
        // Logs every header gathered so far, which includes the auth and user headers added above.
        log("ScantoApi", "headers:${this.headers.entries()}")

    }

    /**
     * Does nothing when the instance was built without a logger.
     */
    private fun log (tag: String, message: String) {
        if (this.logger != null) {
            this.logger.log(tag, message)
        }
    }

    /**
     * Parses the body twice: once as a JSON tree for total and result, and once leniently as
     * BaseData for code and message. A missing "total" makes the !! throw.
     */
    suspend fun getCollections(): CollectionResultData =
        client.request<HttpResponse> {
            method = HttpMethod.Get
            apiUrl("/app/v1/collection")
        }.use { response ->
            val responseText = response.readText()
            log(TAG, "<---------- $responseText")
            val jsonObj = Json.nonstrict.parseJson(responseText) as JsonObject
            val total = jsonObj["total"]!!.int
            val result = jsonObj.getArray("result")
            val collections = result.map {
                // Each element goes through the strict parser, so an unknown key in a collection
                // element throws.
                Json.parse(CollectionData.serializer(), it.jsonObject.toString())
            }
            val baseData = Json.nonstrict.parse(BaseData.serializer(), responseText)

            CollectionResultData(total, collections, baseData.code, baseData.message)

        }

    /**
     * apiUrl runs inside the request builder, so it may suspend for postAuth before the upload
     * starts.
     */
    suspend fun scan(
        imageBytes: ByteArray,
        collectionId: String? = null
    ): PayloadData =
        client.request<HttpResponse> {
            method = HttpMethod.Post
            // The collection id goes into the path here and into the form field below as well.
            if (collectionId != null) {
                apiUrl("/app/v1/scan/$collectionId")
            } else {
                apiUrl("/app/v1/scan")
            }
            // Multipart body carrying the image and, when given, the target collection
            body = MultiPartContent.build {
                if (collectionId != null) {
                    add("collectionId", collectionId)
                }
                // The part is always named image.jpg, whatever format the bytes are in.
                add("image", "image.jpg") {
                    writeFully(imageBytes, 0, imageBytes.size)
                }
            }
        }.use { response ->
            val responseText = response.readText()
            log(TAG, "<---------- $responseText")
            PayloadData.parseData(responseText)
        }

    /**
     * Same endpoints as the byte upload, but the body is JSON of the form {"fileUrl": url} instead
     * of multipart.
     */
    suspend fun scan(url: String, collectionId: String? = null): PayloadData {
        log(TAG, "scan url=$url")
        val response = client.call(HttpRequestBuilder().apply {
            method = HttpMethod.Post
            if (collectionId != null) {
                apiUrl("/app/v1/scan/$collectionId")
            } else {
                apiUrl("/app/v1/scan")
            }
            val jsonString = Json.stringify(
                HashMapSerializer(StringSerializer, StringSerializer),
                HashMap<String, String>().apply { put("fileUrl", url) })
            body = TextContent(jsonString, ContentType.Application.Json)
            log(TAG, "body=$jsonString")
        }).receive<HttpResponse>()

        return response.use {
            val responseString = it.readText()
            log(TAG, "<---------- $responseString")
            PayloadData.parseData(responseString)
        }
    }

    /**
     * Null count or offset leaves that query parameter out; count 20 with offset 40 appends
     * count=20&offset=40.
     */
    suspend fun getScanHistory(count: Int?, offset: Int?): ScanHistoryResultData {
        log(TAG, "getScanHistory")
        val response = client.call(HttpRequestBuilder().apply {
            method = HttpMethod.Get
            apiUrl("/app/v1/history")
            if (count != null) {
                parameter("count", count)
            }
            if (offset != null) {
                parameter("offset", offset)
            }
        }).receive<HttpResponse>()
        return response.use {
            val responseString = it.readText()
            log(TAG, "<---------- $responseString")
            val jsonObject = Json.nonstrict.parseJson(responseString) as JsonObject
            // A missing "total" field makes the !! throw a NullPointerException.
            val total = jsonObject["total"]!!.int
            val array = jsonObject.getArray("result")
            val resultList = ArrayList<ScanHistoryData>().apply {
                // For an empty array the range is 0..-1 and has no elements, so the result list
                // stays empty.
                IntRange(0, array.size - 1).forEach { index ->
                    add(Json.parse(ScanHistoryData.serializer(), array.getObject(index).toString()))
                }
            }
            // Code and message come from a second, lenient parse of the same text.
            val base = Json.nonstrict.parse(BaseData.serializer(), responseString)
            ScanHistoryResultData(total = total, result = resultList, code = base.code, message = base.message)
        }
    }

    /**
     * Sends scanId and message as a JSON object and returns the server's report record.
     */
    suspend fun reportFalsePositive(scanId: String, message: String): ReportResultData {
        val map: HashMap<String, String> = hashMapOf("scanId" to scanId, "message" to message)
        val json = Json.stringify(HashMapSerializer(StringSerializer, StringSerializer), map)

        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Post
        // apiUrl runs on the builder before the body is set; it touches only headers and URL, so
        // this order does not affect the body.
        builder.apiUrl("/app/v1/report")

        builder.body = TextContent(text = json, contentType = ContentType.Application.Json)
        log(TAG, "body=$json")

        return client.call(builder).receive<HttpResponse>().use {
            val str = it.readText()
            log(TAG, "<---------- $str")
            Json.nonstrict.parse(ReportResultData.serializer(), str)
        }
    }

    /**
     * The report id goes into the path as given, and the response has the same shape as
     * reportFalsePositive's.
     */
    suspend fun getReportStatus(reportId: String): ReportResultData {
        val builder = HttpRequestBuilder()
        log(TAG, "getReportStatus")
        builder.method = HttpMethod.Get
        builder.apiUrl("/app/v1/report/$reportId")
        return client.call(builder).receive<HttpResponse>().use {
            val str = it.readText()
            log(TAG, "<---------- $str")
            Json.nonstrict.parse(ReportResultData.serializer(), str)
        }
    }

    /**
     * Hands back the cached login result as its UserProfileData type, or null when no user is
     * logged in.
     */
    fun getLoggedInAppUser(): UserProfileData? {
        return mAppUserData
    }

    fun isLoggedIn(): Boolean {
        return mAppUserData != null
    }

    /**
     * Credentials go in a JSON body, while apiUrl still adds the app-level bearer token and device
     * headers.
     */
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

        response.use {
            val content = response.readText()
            log(TAG, "<----------$content")
            val data = Json.nonstrict.parse(LoginResultData.serializer(), content)
            // Only code 0 counts as success; on any other code the session is left as it was and
            // the parsed result is still returned.
            if (data.code == 0) {
                // A fresh login drops the profile details cached for the previous user
                mUserConfiguration.mUserAge = null
                mUserConfiguration.mUserGender = null
                mAppUserData = data
            }
            return data
        }
    }


    /**
     * Gender and birthdate are sent only when non-null, and the key is written "birthdate".
     * Registering does not log the user in.
     */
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
            return Json.nonstrict.parse(UserProfileData.serializer(), content)
        }
    }

    /**
     * Sends a PATCH with only the non-null arguments; updateAppUser(name = "A") sends
     * {"name":"A"}, and a call with no arguments sends {}.
     */
    suspend fun updateAppUser(email : String? = null, password : String? = null,
                              name : String? = null, gender : String? = null,
                              birthdate : String? = null
    ) : UserProfileData = client.call {
        method = HttpMethod.Patch
        apiUrl("/app/v1/user")

        //build key-value pairs
        val keyvalues = HashMap<String, String>()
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
        // The masked copy is made after the request body is built, so the real password is still
        // sent.
        if(loggedKeyValues.containsKey("password"))
            loggedKeyValues["password"] = "***"
        log(TAG, "body=${Json.stringify(HashMapSerializer(StringSerializer, StringSerializer), loggedKeyValues)}")

    }.receive<HttpResponse>().use { response ->
        val httpResponseBody : String = response.readText()
        log(TAG, "<---------- $httpResponseBody")
        val userProfile = Json.nonstrict.parse(UserProfileData.serializer(), httpResponseBody)

        //-----------------------------------------------------------------
        //[session data is updated not only when login is done]
        //-----------------------------------------------------------------
        mAppUserData?.copyUserProfileData(userProfile)
        // When no user is logged in, the safe call skips the session update and the profile is
        // only returned.
        return@use userProfile
    }

    /**
     * Declared nullable, but every path that does not throw returns the parsed profile.
     */
    suspend fun getAppUserProfile() : UserProfileData?
    {
        return client.call {
            // Logging happens inside the builder, before apiUrl adds the headers.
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

    // region app api


    /**
     * This function is used to upload an image file as an avatar.
     * @param imageBytes a ByteArray representing the avatar to display
     * @return the user's account data
     */
    suspend fun updateAppUserAvatar(imageBytes: ByteArray): UserProfileData {
        // Only the image size is logged, never the bytes.
        log(TAG, "updateAppUserAvatar image size=${imageBytes.size}")
        val response = client.request<HttpResponse> {
            method = HttpMethod.Post
            apiUrl("/app/v1/user/avatar")
            body = MultiPartContent.build {
                // Sent as a single multipart field named avatar with a fixed file name.
                add("avatar", filename = "avatar.jpg") {
                    writeFully(imageBytes, 0, imageBytes.size)
                }
            }
        }
        response.use {
            val str = it.readText()
            log(TAG, "<---------- $str")
            val result = Json.nonstrict.parse(UserProfileData.serializer(), str)
            // The session copy is refreshed only while a user is logged in.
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
        // A DELETE on the same resource that loginAppUser posts to ends the server-side session.
        val response = client.request<HttpResponse> {
            method = HttpMethod.Delete
            apiUrl("/app/v1/user/auth")
        }
        response.use {
            val str = it.readText()
            log(TAG, "<---------- $str")
            val result = Json.nonstrict.parse(BaseData.serializer(), str)
            // On success the user fields go back to their defaults: after init with userId "u1"
            // and a later login, logout sets mUserId back to "u1" and age and gender to the last
            // values passed to setUserConfiguration.
            if (result.code == 0) {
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

    companion object {
        /**
         * Holds the one instance that getInstance returns; init overwrites it, and access to it is
         * not synchronized.
         */
        private var mScantoApi: ScantoApi? = null

        // Replaces the shared instance with a newly configured one.
        fun init(
            appKey: String,
            appSecret: String,
            userId: String,
            devMode: DevMode,
            logger: PlatformLogger?
        ): ScantoApi {
            // A new instance starts with no token and no app-user session, and the old instance's
            // state is not carried over.
            mScantoApi = ScantoApi(logger)
            mScantoApi?.run {
                // The new user configuration holds only the id; age, gender and device fields
                // start from UserConfiguration's own defaults.
                mUserConfiguration = UserConfiguration(userId)
                mDefaultUserId = userId
                // mAuthData is still null here, so the first API call authenticates with this key
                // and secret.
                mServerConfiguration = ServerConfiguration(appKey, appSecret, devMode.value)
            }

            return mScantoApi as ScantoApi
        }

        fun getInstance(): ScantoApi {
            // Throws until init has run at least once.
            if (mScantoApi == null) {
                throw RuntimeException("ScantoApi has not been initialised")
            }
            return mScantoApi as ScantoApi
        }

        enum class Gender(val value: String) {
            MALE("male"),
            FEMALE("female"),
            OTHER("other")
        }
    }
}
