/*
 * Wraps the ScantoApi singleton for Android apps. init must run first: it picks the API mode,
 * attaches an optional logger, initializes ScantoKitComponent and builds the Room database. Most
 * later calls go through ScantoApi.getInstance(). Scanner calls launch ScantoKitScannerActivity,
 * and a result-based scan comes back as JSON in an intent extra. Bitmap matching scales the image
 * into a pixel range and JPEG-compresses it before upload. The suspend functions must be called
 * from a coroutine.
 */
package tech.dalmevo.kit

import android.app.Activity
import android.arch.persistence.room.Room
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log

import com.google.gson.Gson

import java.io.ByteArrayOutputStream

import tech.dalmevo.api.api.ScantoApi
import tech.dalmevo.api.config.UserConfiguration
import tech.dalmevo.api.log.PlatformLogger
import tech.dalmevo.api.model.AuthData
import tech.dalmevo.api.model.BaseData
import tech.dalmevo.api.model.CollectionResultData
import tech.dalmevo.api.model.PayloadData
import tech.dalmevo.api.tech.scanto.api.model.LoginResultData
import tech.dalmevo.api.tech.scanto.api.model.UserProfileData
import tech.dalmevo.kit.core.room.AppDatabase
import tech.dalmevo.kit.ui.camera.ScantoKitScannerActivity

class ScantoKit {

    companion object {
        private const val TAG = "ScantoKit"

        /**
         * Public bounds used by matchImage(bitmap): the longest side is capped at 1200 and the
         * shortest side is raised to at least 400.
         */
        const val LONGEST_SIDE_DESIRED_PIXELS = 1200
        const val MINIMUM_DESIRED_PIXELS = 400
        private const val JPEG_QUALITY = 70

        /**
         * Only init assigns this. Calling getDatabase before init throws
         * UninitializedPropertyAccessException, because the property is lateinit.
         */
        private lateinit var mAppDatabase: AppDatabase

        fun init(
            context: Context,
            app_id: String,
            app_secret: String,
            userId: String,
            isProduction: Boolean,
            isEnableLog: Boolean
        ) {
            val mode = if (isProduction)
                ScantoApi.DevMode.PRODUCTION
            else
                ScantoApi.DevMode.STAGING

            // When logging is disabled, ScantoApi receives a null logger.
            val logger: PlatformLogger? = if (isEnableLog) MyPlatformLogger() else null
            ScantoApi.init(app_id, app_secret, userId, mode, logger)
            ScantoKitComponent.init(context)
            // allowMainThreadQueries lets DAO calls on this database run on the UI thread without
            // Room rejecting them.
            mAppDatabase = Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "ScantoKitDB"
            ).allowMainThreadQueries()
                .build()
        }


        /**
         * Passing a null collectionId leaves the scan unrestricted to any particular collection.
         */
        fun startScanner(context: Context) {
            startScanner(context, null)
        }

        fun startScanner(context: Context, collectionId: String?) {
            ScantoKitScannerActivity.start(context, collectionId)
        }

        /**
         * The caller gets the outcome in onActivityResult under requestCode, and can read it with
         * getPayloadDataFromIntentResult.
         */
        fun startScannerForResult(activity: Activity, requestCode: Int) {
            startScannerForResult(activity, null, requestCode)
        }

        fun startScannerForResult(activity: Activity, collectionId: String?, requestCode: Int) {
            ScantoKitScannerActivity.startForResult(activity, collectionId, requestCode)
        }

        suspend fun auth(): AuthData {
            return ScantoApi.getInstance().postAuth()

        }

        fun setBaseUrl(baseUrl: String) {
            ScantoApi.getInstance().setBaseUrl(baseUrl)
        }

        fun getUserId(): String {
            // The inner return exits getUserId directly with mUserId. If there is no user
            // configuration, the elvis branch throws NullPointerException.
            return ScantoApi.getInstance().getUserConfiguration()?.run {
                return mUserId
            } ?: throw NullPointerException()
        }

        fun changeUserConfiguration(userId: String, age: Int?, gender: String?) {
            // Each call builds a new UserConfiguration from userId. A null age or gender is simply
            // not set on it.
            val config = UserConfiguration(userId)
            age?.apply {
                config.setAge(this)
            }

            gender?.apply {
                config.setGender(this)
            }

            ScantoApi.getInstance().setUserConfiguration(config)
        }

        fun getDatabase(): AppDatabase {
            return mAppDatabase
        }

        /**
         * Each read asks the ScantoApi singleton again, so nothing is cached here.
         */
        val isLoggedIn: Boolean
            get() = ScantoApi.getInstance().isLoggedIn()

        val loggedInUserData: UserProfileData?
            get() = ScantoApi.getInstance().getLoggedInAppUser()

        suspend fun register(
            email: String,
            password: String,
            name: String,
            gender: String? = null,
            birthDate: String? = null
        ): UserProfileData {
            return ScantoApi.getInstance()
                .registerAppUser(email, password, name, gender, birthDate)
        }

        suspend fun update(
            email: String,
            password: String,
            name: String,
            gender: String? = null,
            birthDate: String? = null
        ): UserProfileData {
            return ScantoApi.getInstance().updateAppUser(email, password, name, gender, birthDate)
        }

        suspend fun login(email: String, password: String): LoginResultData {
            return ScantoApi.getInstance().loginAppUser(email, password)
        }

        suspend fun logout(): BaseData {
            return ScantoApi.getInstance().logoutAppUser()
        }

        /**
         * A URL is passed straight to scan, with no local download or resizing.
         */
        suspend fun matchImage(imageUrl: String): PayloadData {
            return matchImage(imageUrl, null)
        }

        suspend fun matchImage(imageUrl: String, collectionId: String?): PayloadData {
            return ScantoApi.getInstance().scan(imageUrl, collectionId)
        }

        suspend fun matchImage(bitmap: Bitmap): PayloadData {
            return matchImage(bitmap, null)
        }

        // Scales the bitmap into the desired size range before uploading it
        suspend fun matchImage(bitmap: Bitmap, collectionId: String?): PayloadData {
            val height = bitmap.height
            val width = bitmap.width

            // The sides are picked regardless of orientation, so a square image gives the same
            // value for both.
            val longestSide = if (height > width) height else width
            val shortestSide = if (height > width) width else height

            if (longestSide > LONGEST_SIDE_DESIRED_PIXELS) {
                // Downscaling keeps the aspect ratio. For example, 3000x2000 gives a multiplier of
                // 0.4 and a result of 1200x800. Because this branch wins, 4000x1000 becomes
                // 1200x300 and is not upscaled afterwards, even though 300 is below the minimum.
                val multiplierValue = LONGEST_SIDE_DESIRED_PIXELS.toFloat() / longestSide
                val scaledBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (width * multiplierValue).toInt(),
                    (height * multiplierValue).toInt(),
                    true
                )
                return ScantoApi.getInstance()
                    .scan(bitmapToByteArray(scaledBitmap), collectionId).apply {
                        // apply runs on the returned PayloadData, so the scaled copy is recycled
                        // only after scan has finished. The caller's original bitmap is left
                        // alone.
                        scaledBitmap.recycle()
                    }
            } else if (shortestSide < MINIMUM_DESIRED_PIXELS) {
                // Upscaling also keeps the aspect ratio. For example, 300x200 gives a multiplier
                // of 2.0 and a result of 600x400. toInt truncates, so a fractional product loses
                // up to one pixel.
                val multiplier = MINIMUM_DESIRED_PIXELS.toFloat() / shortestSide
                val scaledBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (width * multiplier).toInt(),
                    (height * multiplier).toInt(),
                    true
                )
                return ScantoApi.getInstance()
                    .scan(bitmapToByteArray(scaledBitmap), collectionId).apply {
                        scaledBitmap.recycle()
                    }
            } else {
                // Images already inside the range are only JPEG-compressed, not resized.
                return ScantoApi.getInstance().scan(bitmapToByteArray(bitmap), collectionId)
            }
        }

        suspend fun getCollections(): CollectionResultData {
            return ScantoApi.getInstance().getCollections()
        }

        /**
         * Parses the JSON stored under the "data" extra of the scanner's result intent. Null when
         * there is none, as after a cancelled scan.
         */
        fun getPayloadDataFromIntentResult(intent: Intent?): PayloadData? {
            val json = intent?.getStringExtra("data")
            // A null json string makes Gson return null, which covers both a null intent and a
            // missing extra.
            return Gson().fromJson(json, PayloadData::class.java)
        }

        private fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
            val stream = ByteArrayOutputStream()
            // JPEG is lossy at quality 70 and drops any alpha channel. The Boolean result of
            // compress is not checked.
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
            return stream.toByteArray()
        }

        class MyPlatformLogger : PlatformLogger {
            /**
             * Runs the interface's default behaviour first, then writes tag and text at error
             * level. The exception itself is not passed to Log.e.
             */
            override fun logException(tag: String, text: String, exception: Throwable?) {
                super.logException(tag, text, exception)
                Log.e(tag, text)
            }

            override fun log(tag: String, text: String) {
                // Ordinary messages are also written at error level.
                super.log(tag, text)
                Log.e(tag, text)
            }
        }
    }
}
