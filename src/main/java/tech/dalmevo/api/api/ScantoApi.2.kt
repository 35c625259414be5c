package tech.dalmevo.api.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.takeFrom
import tech.dalmevo.api.config.ServerConfiguration
import tech.dalmevo.api.config.UserConfiguration
import tech.dalmevo.api.getMillis
import tech.dalmevo.api.log.PlatformLogger
import tech.dalmevo.api.model.AuthData
import tech.dalmevo.api.tech.scanto.api.model.LoginResultData

class ScantoApi(pLogger: PlatformLogger? = null) {

    private lateinit var mUserConfiguration: UserConfiguration
    internal lateinit var mServerConfiguration: ServerConfiguration

    private var mAuthData: AuthData? = null;
    private var mAppUserData: LoginResultData? = null;

    private val TAG = "ScantoApi"
    private val logger = pLogger

    // Re-authenticates when the token is missing or expired, then adds the auth and
    // user/device headers and points the request at the configured base URL.
    @Synchronized
    internal suspend fun HttpRequestBuilder.apiUrl(path: String) {
        // A token whose expiry equals the current millis already counts as expired, so it is
        // renewed before sending.
        if (mAuthData == null || mAuthData?.expireInMillis!! <= getMillis()) {
            log(TAG, "auth null or expire. re-auth!!")
            postAuth();
        }
        // postAuth may still leave no auth data; the request then goes out without an
        // Authorization header.
        if (mAuthData != null) {
            this.header(HttpHeaders.Authorization, "Bearer ${mAuthData!!.base64Token()}")
        }

        this.apply {
            // Both configurations are lateinit and must be set before the first request, or this
            // throws UninitializedPropertyAccessException.
            header("Scanto-User-ID", mUserConfiguration.mUserId)

            // Optional fields that are null are left out rather than sent empty.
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
            if (mAppUserData != null) {
                header("Scanto-User-Token", mAppUserData?.token)
            }
        }

        this.url {
            // Base URL and path are joined as plain strings with no separator added, so one of
            // them must supply the slash.
            takeFrom(mServerConfiguration.mBaseUrl + path)
        }

        log("ScantoApi", "----------> ${mServerConfiguration.mBaseUrl + path}")
        log("ScantoApi", "headers:${this.headers.build()}")

    }

    private fun log (tag: String, message: String) {
        if (this.logger != null) {
            this.logger.log(tag, message)
        }
    }

}
