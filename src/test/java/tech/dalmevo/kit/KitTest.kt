package tech.dalmevo.kit

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.Camera
import android.os.Looper
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers
import tech.dalmevo.StubServer
import tech.dalmevo.api.model.PayloadData
import tech.dalmevo.kit.core.room.entity.SearchResult
import tech.dalmevo.kit.ui.camera.CameraView
import tech.dalmevo.kit.ui.camera.ScantoKitScannerActivity
import tech.dalmevo.kit.ui.util.PreferenceUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.time.Duration

/**
 * Shared set-up of the kit tests: one stub server for the run, ScantoKit initialised against it,
 * permissions granted and a back camera on the device. ShadowYuvImage below is a stand-in for a
 * native encoder Robolectric lacks.
 */
abstract class KitTest {
    companion object {
        val stub by lazy { StubServer("app-key", "app-secret").also { Runtime.getRuntime().addShutdownHook(Thread { it.stop() }) } }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    /** The host app's screen that starts the scanner. */
    val host: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    open fun initKit() {
        ScantoKit.init(app, "app-key", "app-secret", "kit-user", false, false)
        ScantoKit.setBaseUrl(stub.baseUrl)
    }

    @Before
    fun setUpDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
    }

    @After
    fun closeDatabase() = ScantoKit.getDatabase().close()

    fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper's clock run on by ms. */
    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main looper until done() holds, for at most 10 s. */
    fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    fun catalogue(name: String): Bitmap = File("stubs/catalogue/$name.png").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /** Runs the scanner from the intent ScantoKit started, past the first-visit hints unless hints. */
    fun scanner(
        intent: Intent = shadowOf(host).nextStartedActivity,
        hints: Boolean = false,
        attach: Boolean = true,
        type: Class<out ScantoKitScannerActivity> = ScantoKitScannerActivity::class.java
    ): ScantoKitScannerActivity {
        PreferenceUtils.writeBooleanPreference(app, "shown_hints", !hints)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        if (attach) attach(activity)
        return activity
    }

    /** The camera view's surface becomes available, as after its first layout on a device. */
    fun attach(activity: ScantoKitScannerActivity) {
        val view = activity.v<CameraView>(R.id.camera_camera)
        view.onSurfaceTextureAvailable(SurfaceTexture(0), view.width, view.height)
        idle()
    }

    fun camera(activity: ScantoKitScannerActivity): Camera =
        ReflectionHelpers.getField(activity.v(R.id.camera_camera), "mCamera")

    /** A preview-sized picture with the content filling the scanner's capture area (below the top bar, down to 70%). */
    fun picture(camera: Camera, content: Bitmap): Bitmap {
        val size = camera.parameters.previewSize
        val top = app.resources.getDimensionPixelSize(R.dimen.camera_activity_bar_fixed_size)
        return Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.GRAY)
            Canvas(this).drawBitmap(content, null, Rect(0, top, width, (height * 0.7f).toInt()), null)
        }
    }

    /** The picture as an NV21 preview frame. */
    fun nv21(picture: Bitmap): ByteArray {
        val w = picture.width
        val h = picture.height
        val argb = IntArray(w * h).also { picture.getPixels(it, 0, w, 0, 0, w, h) }
        val out = ByteArray(w * h * 3 / 2)
        for (i in argb.indices) {
            val r = Color.red(argb[i]); val g = Color.green(argb[i]); val b = Color.blue(argb[i])
            out[i] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
            val x = i % w; val y = i / w
            if (x % 2 == 0 && y % 2 == 0) {
                val uv = w * h + (y / 2) * w + x
                out[uv] = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte()
                out[uv + 1] = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte()
            }
        }
        return out
    }

    /** Presses the shutter and hands the camera's picture callback a JPEG of the picture. */
    fun capture(activity: ScantoKitScannerActivity, content: Bitmap) {
        val camera = camera(activity)
        activity.v<View>(R.id.scanner_overlay_shutter).performClick()
        val jpeg = ByteArrayOutputStream().also { picture(camera, content).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ReflectionHelpers.getField<Camera.PictureCallback>(camera, "mJpegCallback").onPictureTaken(jpeg.toByteArray(), camera)
    }

    /** Waits for the scanner to open the result screen and returns the payload it shows. */
    fun resultScreen(activity: Activity): PayloadData {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("tech.dalmevo.kit.core.action.ACTION_SEARCH_RESULT_ACTIVITY", intent.action)
        return Gson().fromJson(intent.getStringExtra("searchResult"), SearchResult::class.java).mPayloadData
    }

    /** A preview frame of the camera showing a QR code of text, black on white. */
    fun qrFrame(camera: Camera, text: String): ByteArray {
        val size = camera.parameters.previewSize
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height)
        return ByteArray(size.width * size.height * 3 / 2) { i ->
            if (i >= size.width * size.height) -128 else if (code.get(i % size.width, i / size.width)) 0 else -1
        }
    }
}

/**
 * Stand-in for YuvImage's native JPEG encoder, which Robolectric lacks: converts the NV21 data to
 * pixels and lets Bitmap encode them (native graphics mode).
 */
@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
        val w = real.width
        val data = real.yuvData
        val argb = IntArray(w * real.height) { i ->
            val y = (data[i].toInt() and 255) - 16
            val uv = w * real.height + (i / w / 2) * w + (i % w) / 2 * 2
            val v = (data[uv].toInt() and 255) - 128
            val u = (data[uv + 1].toInt() and 255) - 128
            fun c(x: Int) = (x / 1000).coerceIn(0, 255)
            Color.rgb(c(1164 * y + 1596 * v), c(1164 * y - 392 * u - 813 * v), c(1164 * y + 2017 * u))
        }
        val bitmap = Bitmap.createBitmap(argb, w, real.height, Bitmap.Config.ARGB_8888)
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height()).compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
