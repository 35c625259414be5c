package example

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tech.dalmevo.kit.KitTest
import tech.dalmevo.kit.R
import tech.dalmevo.kit.ScantoKit
import tech.dalmevo.kit.ShadowYuvImage

/**
 * A host app's part, run under Robolectric (the Android host here): initialise the kit, point it
 * at the recognition server, start the scanner for a result and print the payload it returns.
 * KitTest plays the device: a back camera whose preview shows a catalogue poster. The server is
 * -Dscanto.url (a stub started with key app-key, secret app-secret), else a stub started here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowYuvImage::class])
class ExampleHost : KitTest() {

    override fun initKit() {}

    @Test
    fun scanAPoster() {
        val url = System.getProperty("scanto.url") ?: stub.baseUrl
        ScantoKit.init(host, "app-key", "app-secret", "example-user", false, true)
        ScantoKit.setBaseUrl(url)
        ScantoKit.startScannerForResult(host, 1)

        // The device: the scanner opens, its scan button is pressed and the camera sees a poster.
        val scanner = scanner(shadowOf(host).nextStartedActivityForResult.intent)
        scanner.v<View>(R.id.scanner_overlay_scan).performClick()
        Thread.sleep(800)
        val camera = camera(scanner)
        shadowOf(camera).invokePreviewCallback(nv21(picture(camera, catalogue("poster-eclipse"))))
        waitFor { scanner.isFinishing }

        val payload = ScantoKit.getPayloadDataFromIntentResult(shadowOf(scanner).resultIntent)!!
        println("Server $url matched: ${payload.name} ${payload.url} (item ${payload.itemId}, score ${payload.score})")
    }
}
