package tech.dalmevo.api.config

open class ServerConfiguration(
    appKey: String,
    appSecret: String,
    baseUrl: String
) {
    var mAppKey: String = appKey
    var mAppSecret: String = appSecret
    var mBaseUrl: String = baseUrl

    fun setAppKey(appKey: String) {
        this.mAppKey = appKey
    }

    fun setAppSecret(appSecret: String) {
        this.mAppSecret = appSecret
    }

    /**
     * ScantoApi reads mBaseUrl each time a URL is built, so a change here affects later
     * requests.
     */
    fun setBaseUrl(baseUrl: String) {
        this.mBaseUrl = baseUrl
    }
}
