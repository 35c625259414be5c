package tech.dalmevo.api.api

import tech.dalmevo.api.config.ServerConfiguration
import tech.dalmevo.api.config.UserConfiguration
import tech.dalmevo.api.log.PlatformLogger

class ScantoApi(private val logger: PlatformLogger?) {
    enum class DevMode(val value: String) {
        STAGING("https://api.stage.vendor.example"),
        PRODUCTION("https://api.vendor.example")
    }

    companion object {
        /**
         * Stays null until init runs; each later init discards the earlier instance and its
         * configuration.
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
            mScantoApi = ScantoApi(logger)
            mScantoApi?.run {
                mUserConfiguration = UserConfiguration(userId)
                mDefaultUserId = userId
                // Only the selected mode's URL string reaches ServerConfiguration, so STAGING or
                // PRODUCTION decides which host is used.
                mServerConfiguration = ServerConfiguration(appKey, appSecret, devMode.value)
            }

            return mScantoApi as ScantoApi
        }

        fun getInstance(): ScantoApi {
            if (mScantoApi == null) {
                // There is no lazy default, so any call made before init fails here.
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

    private var mUserConfiguration: UserConfiguration? = null
    var mServerConfiguration: ServerConfiguration? = null
    private var mDefaultUserId: String? = null

}
