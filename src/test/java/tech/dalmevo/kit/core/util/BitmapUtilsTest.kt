/*
 * Writes blank PNGs of chosen sizes to the cache directory and checks that getSizeRestrictedBitmap
 * scales down only images over the limit, keeping their aspect ratio. It also checks that a file
 * that is not an image throws IOException. Native graphics mode makes PNG encoding and decoding
 * real, so decoded sizes match the sizes written.
 */
package tech.dalmevo.kit.core.util

import android.graphics.Bitmap
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapUtilsTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun imageUri(width: Int, height: Int): Uri {
        // The file name carries the size, so each call with different dimensions writes its own
        // file.
        val file = File(context.cacheDir, "${width}x$height.png")
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun restrictsLargeImagesOnly() {
        // For 3000x1500 with a limit of 1200 on the larger side, here the width, the scale is
        // 1200/3000 = 0.4, giving 1200x600.
        val large = BitmapUtils.getSizeRestrictedBitmap(context, imageUri(3000, 1500), 1200, true, false)
        assertEquals(1200 to 600, large.width to large.height)
        // 300x200 is already under 1200, so it comes back unscaled.
        val small = BitmapUtils.getSizeRestrictedBitmap(context, imageUri(300, 200), 1200, true, false)
        assertEquals(300 to 200, small.width to small.height)

        val notAnImage = File(context.cacheDir, "text.png").apply { writeText("not an image") }
        assertThrows(IOException::class.java) {
            BitmapUtils.getSizeRestrictedBitmap(context, Uri.fromFile(notAnImage), 1200, true, false)
        }
    }
}
