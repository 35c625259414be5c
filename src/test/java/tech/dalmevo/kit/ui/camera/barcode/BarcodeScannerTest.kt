package tech.dalmevo.kit.ui.camera.barcode

import android.net.Uri
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BarcodeScannerTest {

    private val scanner = BarcodeScanner()
    private var results: List<BarcodeScanResult>? = null
    private val mainLooper = shadowOf(Looper.getMainLooper())

    /** 200x200 NV21 frame: the QR code in black on white in the Y plane, neutral VU. */
    private fun qrFrame(text: String): ByteArray {
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        return ByteArray(200 * 300) { i ->
            if (i >= 200 * 200) -128 else if (code.get(i % 200, i / 200)) 0 else -1
        }
    }

    /** Scans the code, runs whileDecoding, then the main-thread delivery once the decode has posted it. */
    private fun scan(text: String, whileDecoding: () -> Unit = {}) {
        results = null
        scanner.scan(qrFrame(text), 200, 200)
        whileDecoding()
        val deadline = System.currentTimeMillis() + 10000
        while (mainLooper.isIdle && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
        mainLooper.idle()
    }

    @Test
    fun decodesQrCodesToTheListenerOnTheMainThread() {
        scanner.setScanListener { scanned ->
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            results = scanned
        }
        scanner.setEnabled(true)

        // Disabled while decoding (the camera paused): the result is dropped.
        scan("https://dalmevo.tech/") { scanner.setEnabled(false) }
        assertNull(results)

        scanner.setEnabled(true)
        scan("https://dalmevo.tech/item?id=7")
        assertEquals(Uri.parse("https://dalmevo.tech/item?id=7"), results!![0].asUri())

        scan("Note: not a link")
        assertEquals("Note: not a link", results!![0].asString())
        assertNull(results!![0].asUri())
    }
}
