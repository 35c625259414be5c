/*
 * Tests the ScantoKit facade on top of KitTest's shared stub and initialisation. It covers what
 * init wires up, app-user calls routed through the kit, matching by URL and listing collections. A
 * last test checks how bitmaps are resized before upload by swapping in a local HttpServer that
 * records the size of each uploaded JPEG.
 */
package tech.dalmevo.kit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import tech.dalmevo.api.api.ScantoApi
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ScantoKitTest : KitTest() {

    @Test
    fun initSetsUpApiComponentAndDatabase() {
        // Clearing the static instance makes getInstance throw, so the assertions after init show
        // that init itself created it.
        ReflectionHelpers.setStaticField(ScantoApi::class.java, "mScantoApi", null)
        assertEquals("ScantoApi has not been initialised", runCatching { ScantoApi.getInstance() }.exceptionOrNull()!!.message)

        ScantoKit.init(host, "app-key", "app-secret", "user-7", true, true)
        assertEquals(ScantoApi.DevMode.PRODUCTION.value, ScantoApi.getInstance().getServerConfiguration()!!.mBaseUrl)
        assertEquals("user-7", ScantoKit.getUserId())
        // init receives the host activity, yet the component is expected to hold the application.
        assertSame(app, ScantoKitComponent.context)
        assertEquals(0, ScantoKit.getDatabase().searchResultDao().all.size)
    }

    @Test
    fun appUserThroughTheKitAndUserConfiguration() = runBlocking {
        // Switching the user id here is temporary: after logout the id falls back to kit-user, the
        // one set in KitTest's init.
        ScantoKit.changeUserConfiguration("shop-user", 33, null)
        assertEquals("shop-user", ScantoKit.getUserId())
        assertEquals(0, ScantoKit.register("kit@example.com", "pw", "Kit").code)
        assertEquals(0, ScantoKit.login("kit@example.com", "pw").code)
        assertTrue(ScantoKit.isLoggedIn)
        assertEquals("Kat", ScantoKit.update("kit@example.com", "pw", "Kat").name)
        assertEquals("Kat", ScantoKit.loggedInUserData!!.name)
        assertEquals(0, ScantoKit.logout().code)
        assertFalse(ScantoKit.isLoggedIn)
        assertEquals("kit-user", ScantoKit.getUserId())
    }

    @Test
    fun matchesImageUrlAndListsCollections() = runBlocking {
        assertEquals("The Diagonal Book", ScantoKit.matchImage("${stub.baseUrl}/catalogue/book-diagonal.png").name)
        assertFalse(ScantoKit.matchImage("${stub.baseUrl}/catalogue/book-diagonal.png", "posters").isSuccess())
        // The names come back in the order Posters, then Books.
        assertEquals(listOf("Posters", "Books"), ScantoKit.getCollections().result.map { it.name })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun matchesBitmapScaledIntoTheDesiredRange() = runBlocking {
        val poster = catalogue("poster-horizon")
        assertEquals("Horizon Poster", ScantoKit.matchImage(poster).name)
        // Matching a caller's bitmap must leave it unrecycled.
        assertFalse(poster.isRecycled)

        // A server that records the size of each uploaded JPEG.
        val sizes = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes()
                // Looks for the JPEG start marker FF D8 inside the request body, then decodes
                // bounds only to read the width and height.
                val jpeg = (0 until body.size - 1).firstOrNull { body[it] == 0xFF.toByte() && body[it + 1] == 0xD8.toByte() }
                if (jpeg != null) BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                    BitmapFactory.decodeByteArray(body, jpeg, body.size - jpeg, this)
                    sizes += "${outWidth}x$outHeight"
                }
                // Every request, auth included, gets code 0 and a token expiring at
                // Long.MAX_VALUE, so the client never re-authenticates mid-loop.
                val reply = """{"code":0,"token":"t","expireInMillis":${Long.MAX_VALUE}}""".toByteArray()
                exchange.sendResponseHeaders(200, reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
            start()
        }
        ScantoKit.setBaseUrl("http://127.0.0.1:${server.address.port}")
        // The expected sizes all keep the aspect ratio and bring the shorter side into 400..800.
        // For example, 3000x2000 scales by 0.4 to 1200x800, 200x500 doubles to 400x1000, and
        // 600x800 is sent unchanged.
        for ((w, h) in listOf(3000 to 2000, 200 to 500, 600 to 800)) {
            ScantoKit.matchImage(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), "posters")
        }
        server.stop(0)
        assertEquals(listOf("1200x800", "400x1000", "600x800"), sizes)
    }
}
