/*
 * Holds mutable user and device details: a required user id plus optional profile, location and
 * device fields. Each setter simply overwrites one public field.
 */
package tech.dalmevo.api.config

open class UserConfiguration(
    userId: String
) {
    /**
     * The user id is the only value needed at construction.
     */
    var mUserId: String = userId
    /**
     * The optional fields stay null until set. Their setters take only non-null values, so setting
     * a field back to null means assigning the public var directly.
     */
    var mUserGender: String? = null
    var mUserAge: Int? = null
    /**
     * Latitude and longitude are set separately, and nothing checks their range.
     */
    var mUserLatitude: Double? = null
    var mUserLongitude: Double? = null
    var mDeviceType: String? = null
    var mDeviceModel: String? = null
    var mDeviceVersion: String? = null
    var mAppVersion: String? = null

    fun setUserId(userId: String) {
        mUserId = userId
    }

    fun setGender(gender: String) {
        this.mUserGender = gender
    }

    fun setAge(age: Int) {
        this.mUserAge = age
    }

    fun setUserLatitude(lat: Double) {
        this.mUserLatitude = lat
    }

    fun setUserLongitude(lng: Double) {
        this.mUserLongitude = lng
    }

    fun setDeviceType(deviceType: String) {
        this.mDeviceType = deviceType
    }

    fun setDeviceModel(deviceModel: String) {
        this.mDeviceModel = deviceModel
    }

    fun setDeviceVersion(deviceVersion: String) {
        this.mDeviceVersion = deviceVersion
    }

    fun setAppVersion(appVersion: String) {
        this.mAppVersion = appVersion
    }
}
