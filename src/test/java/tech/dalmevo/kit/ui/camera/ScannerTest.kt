/*
 * Runs the scanner activity end to end under Robolectric: live preview frames, captures, gallery
 * picks and QR codes lead to a result screen, and image matches are saved to the database. It also
 * covers flash, zoom, tap focus, the steadiness warning, hints, camera errors and permission
 * errors. Frames are built from catalogue images through helpers inherited from KitTest, and
 * searches finish off the main thread, so tests use later and waitFor before asserting. The
 * ShadowYuvImage shadow is registered for frame handling, and native graphics mode makes bitmap
 * work real.
 */
package tech.dalmevo.kit.ui.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import tech.dalmevo.kit.KitTest
import tech.dalmevo.kit.R
import tech.dalmevo.kit.ScantoKit
import tech.dalmevo.kit.ShadowYuvImage
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowYuvImage::class])
class ScannerTest : KitTest() {

    private fun text(activity: Activity, id: Int) = activity.v<TextView>(id).text.toString()

    @Test
    fun livePreviewFrameIsMatchedSavedAndShown() {
        ScantoKit.startScanner(host)
        val activity = scanner()
        val camera = camera(activity)
        val scan = activity.v<View>(R.id.scanner_overlay_scan)
        scan.performClick()
        assertTrue(scan.isSelected)
        Thread.sleep(800)
        shadowOf(camera).invokePreviewCallback(nv21(picture(camera, catalogue("poster-eclipse"))))

        assertEquals("Eclipse Poster", resultScreen(activity).name)
        // Each image match is stored, so the database holds exactly this one result.
        assertEquals("Eclipse Poster", ScantoKit.getDatabase().searchResultDao().all.single().mPayloadData.name)
        // After a match, scan mode is turned off.
        assertFalse(scan.isSelected)
    }

    @Test
    fun captureWithinCollectionMissesPosterThenMatchesBook() {
        // The collection id limits the search, so the poster misses and the book matches, carrying
        // the collection id.
        ScantoKit.startScanner(host, "books")
        val activity = scanner()
        capture(activity, catalogue("poster-eclipse"))
        // The searching overlay appears as soon as a capture is sent.
        assertEquals(View.VISIBLE, activity.v<View>(R.id.searchingOverlay).visibility)
        later(1000)
        // The search ends on another thread, so the test polls until the not-found panel shows.
        waitFor { activity.v<View>(R.id.searching_overlay_notfound).visibility == View.VISIBLE }
        assertEquals("No Search Results Returned", text(activity, R.id.searching_overlay_title))
        activity.v<View>(R.id.searching_overlay_back).performClick()
        // Back from the not-found panel hides the overlay so that another capture can be made.
        assertEquals(View.GONE, activity.v<View>(R.id.searchingOverlay).visibility)

        capture(activity, catalogue("book-diagonal"))
        later(1000)
        val payload = resultScreen(activity)
        assertEquals("The Diagonal Book" to "books", payload.name to payload.collectionId)
    }

    @Test
    fun failedSearchShowsTimeOut() {
        ScantoKit.startScanner(host)
        val activity = scanner()
        // Pointing the base URL at a local port expected to refuse connections makes the request
        // fail, which shows as the time-out panel with the general error message.
        ScantoKit.setBaseUrl("http://127.0.0.1:1")
        capture(activity, catalogue("poster-eclipse"))
        later(1000)
        waitFor { activity.v<View>(R.id.searching_overlay_notfound).visibility == View.VISIBLE }
        assertEquals("Time Out", text(activity, R.id.searching_overlay_title))
        assertEquals(activity.getString(R.string.general_error), text(activity, R.id.searching_overlay_message))
    }

    @Test
    fun galleryPickIsMatched() {
        ScantoKit.startScanner(host)
        val activity = scanner()
        activity.v<View>(R.id.scanner_overlay_gallery).performClick()
        // The gallery button starts a pick intent, and its result is fed back as a file URI for an
        // image.
        val pick = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("stubs/catalogue/poster-horizon.png"))))
        later(1000)
        assertEquals("Horizon Poster", resultScreen(activity).name)
    }

    @Test
    fun qrCodeOpensResultWithItsUrlAndNoHistory() {
        ScantoKit.startScanner(host)
        val activity = scanner()
        activity.v<View>(R.id.scanner_overlay_scan).performClick()
        Thread.sleep(600)
        // A decoded QR code opens the result screen with the code text as url and a fixed name.
        shadowOf(camera(activity)).invokePreviewCallback(qrFrame(camera(activity), "https://qr.example/item"))
        val payload = resultScreen(activity)
        assertEquals("QR Code" to "https://qr.example/item", payload.name to payload.url)
        // QR results are not saved, unlike image matches.
        assertEquals(0, ScantoKit.getDatabase().searchResultDao().all.size)
    }

    @Test
    fun scannerForResultReturnsPayloadAsData() {
        // 7 is the request code, echoed back by the started intent.
        ScantoKit.startScannerForResult(host, 7)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        val activity = scanner(started.intent)
        activity.v<View>(R.id.scanner_overlay_scan).performClick()
        Thread.sleep(600)
        shadowOf(camera(activity)).invokePreviewCallback(qrFrame(camera(activity), "https://qr.example/result"))
        // Started for a result, the activity finishes itself with the payload as result data.
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("https://qr.example/result", ScantoKit.getPayloadDataFromIntentResult(shadowOf(activity).resultIntent)!!.url)
        // An intent without a payload yields null.
        assertNull(ScantoKit.getPayloadDataFromIntentResult(Intent()))
    }

    @Test
    fun flashCyclesItsIcon() {
        ScantoKit.startScanner(host)
        val activity = scanner()
        // The shadow camera is given off and torch as supported flash modes and starts with flash
        // off.
        camera(activity).parameters.apply { shadowOf(this).setSupportedFlashModes("off", "torch"); flashMode = "off" }
        val flash = activity.v<ImageView>(R.id.camera_button_bar_flash)
        // Each click moves to the next mode and swaps the icon: off goes to torch, then torch goes
        // back to off.
        for ((mode, icon) in listOf("torch" to R.drawable.flash_on, "off" to R.drawable.flash_off)) {
            flash.performClick()
            assertEquals(mode, camera(activity).parameters.flashMode)
            assertEquals(icon, shadowOf(flash.drawable).createdFromResId)
        }
    }

    @Test
    fun volumeKeysZoomAndTapFocuses() {
        ScantoKit.startScanner(host)
        val activity = scanner()
        val camera = camera(activity)
        assertEquals(640 to 480, camera.parameters.previewSize.let { it.width to it.height })
        // Zoom support with a max zoom of 30 is set on the shadow parameters, and one volume-up
        // press is then expected to move zoom from 0 to 3.
        camera.parameters.apply { set("zoom-supported", "true"); set("max-zoom", 30); set("zoom", 0); set("max-num-focus-areas", 1) }
        // An empty 640x480 NV21 frame is 640*480*3/2 = 460800 bytes: the Y plane plus a VU plane
        // of half that size.
        shadowOf(camera).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(3, camera.parameters.zoom)

        val overlay = activity.v<View>(R.id.scannerOverlay)
        val time = SystemClock.uptimeMillis()
        overlay.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 160f, 200f, 0))
        overlay.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 160f, 200f, 0))
        // A tap, with down and up 50 ms apart at the same point, requests autofocus.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())
        // The same point in a view placed 100 px down the screen focuses the same area.
        val area = camera.parameters.get("focus-areas")
        // After the offset each event has raw y 300 but local y 200, so the focus area matches the
        // first tap only if it is computed from view-local coordinates.
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to time + 1000, MotionEvent.ACTION_UP to time + 1050)) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(time + 1000, at, action, 160f, 300f, 0).apply { offsetLocation(0f, -100f) })
        }
        assertEquals(area, camera.parameters.get("focus-areas"))
    }

    @Test
    fun captureDuringRunningSearchIsQueuedNotDropped() {
        ScantoKit.startScanner(host)
        val activity = scanner()
        val running = CountDownLatch(1)
        // Occupies the search executor with a task blocked on the latch, so the capture has to
        // wait behind it.
        activity.mSearchExecutor.submit(Runnable { running.await() })
        capture(activity, catalogue("poster-eclipse"))
        later(1000)
        // Releasing the latch lets the queued capture run and reach the result screen.
        running.countDown()
        assertEquals("Eclipse Poster", resultScreen(activity).name)
    }

    /**
     * Turns on the scanner bar through the overridable hook.
     */
    class BarScanner : ScantoKitScannerActivity() {
        override fun shouldShowScannerBar() = true
    }

    @Test
    fun subclassShowsAnimatedScannerBarWhileScanning() {
        ScantoKit.startScanner(host)
        val activity = scanner(type = BarScanner::class.java)
        val bar = activity.v<View>(R.id.camera_overlay)
        assertEquals(View.GONE, bar.visibility)
        activity.v<View>(R.id.scanner_overlay_scan).performClick()
        // Scan mode shows the bar.
        assertEquals(View.VISIBLE, bar.visibility)
        // The renderer callbacks get null GL and config arguments, and 151 frames drive its
        // animation to check that the calls complete.
        CameraOverlayRenderer(activity).apply {
            onSurfaceCreated(null, null)
            onSurfaceChanged(null, bar.width, bar.height)
            repeat(151) { onDrawFrame(null) }
        }
    }

    @Test
    fun shakingShowsSteadinessWarningUntilScanStops() {
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        ScantoKit.startScanner(host)
        val activity = scanner()
        val scan = activity.v<View>(R.id.scanner_overlay_scan)
        scan.performClick()
        // A change in x from 0 to 4 between two readings counts as shaking.
        for (x in listOf(0f, 4f)) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, 9.8f, 0f)).build())
        }
        assertEquals(activity.getString(R.string.camera_steady_warning), text(activity, R.id.camera_status))
        // The warning clears itself after 2 s of looper time.
        later(2000)
        assertEquals("", text(activity, R.id.camera_status))
        scan.performClick()
        // Stopping scanning unregisters the accelerometer listener.
        assertEquals(0, sensors.listeners.size)
    }

    @Test
    fun firstVisitShowsHintsThatClose() {
        ScantoKit.startScanner(host)
        // With hints requested, the hints panel is open on start.
        val activity = scanner(hints = true)
        val hints = activity.v<View>(R.id.camera_hints)
        assertEquals(View.VISIBLE, hints.visibility)
        activity.v<View>(R.id.hints_close).performClick()
        assertEquals(View.INVISIBLE, hints.visibility)
        activity.v<View>(R.id.camera_button_bar_hints).performClick()
        assertEquals(View.VISIBLE, hints.visibility)
        // Back closes open hints instead of leaving the screen.
        activity.onBackPressed()
        assertEquals(View.INVISIBLE, hints.visibility)
    }

    @Test
    fun withoutCameraScanningShowsAttachError() {
        // With no camera info, attaching finds no cameras and shows the no-cameras dialog.
        ShadowCamera.clearCameraInfo()
        ScantoKit.startScanner(host)
        val activity = scanner(attach = false)
        activity.v<View>(R.id.scanner_overlay_scan).performClick()
        attach(activity)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.camera_attach_error_no_cameras), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The shutter click after the error must not crash.
        activity.v<View>(R.id.scanner_overlay_shutter).performClick()
    }

    @Test
    fun missingPermissionsAreRequestedAndDenialCloses() {
        // Denying both permissions makes the scanner request them together before it attaches the
        // camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        ScantoKit.startScanner(host)
        val activity = scanner(attach = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        assertFalse(activity.v<View>(R.id.scanner_overlay_gallery).isEnabled)
        // -1 is PackageManager.PERMISSION_DENIED for each permission, and the denial finishes the
        // scanner.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1, -1))
        assertTrue(activity.isFinishing)
    }
}
