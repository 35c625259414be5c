/*
 * Exercises ScantoApi end to end against a real stub server. The class shares one stub, started
 * before the first test and stopped after the last. Each test builds its client through api(),
 * which re-runs init and points it at the chosen stub. A code of 0 counts as success throughout.
 * The tests cover the token flow, matching, scan history and reports, and the app-user account.
 */
package tech.dalmevo.api

import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import tech.dalmevo.StubServer
import tech.dalmevo.api.api.ScantoApi
import tech.dalmevo.api.config.ServerConfiguration
import tech.dalmevo.api.config.UserConfiguration
import java.io.File

class ScantoApiTest {

    companion object {
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startStub() {
            stub = StubServer("app-key", "app-secret")
        }

        @AfterClass
        @JvmStatic
        fun stopStub() {
            stub.stop()
        }
    }

    /**
     * The first test expects getInstance() to return the very client that init has just returned.
     */
    private fun api(secret: String = "app-secret", server: StubServer = stub): ScantoApi =
        ScantoApi.init("app-key", secret, "device-user", ScantoApi.DevMode.STAGING, null).apply {
            setBaseUrl(server.baseUrl)
        }

    /**
     * This is the same file the stub serves under /catalogue, so the byte scans and URL scans
     * below can match the same item.
     */
    private val posterBytes = File("stubs/catalogue/poster-eclipse.png").readBytes()

    @Test
    fun authenticatesAndLaterCallsCarryTheToken() = runBlocking {
        val api = api()
        assertEquals(ScantoApi.getInstance(), api)
        val auth = api.postAuth()
        assertNotNull(auth.token)
        // expireInMillis is an absolute epoch time, since it is compared with currentTimeMillis.
        assertTrue(auth.expireInMillis!! > System.currentTimeMillis())
        assertEquals(0, api.getCollections().code)
    }

    @Test
    fun wrongSecretGetsNoTokenAndCallsAreRefused() = runBlocking {
        val api = api(secret = "wrong")
        assertNull(api.postAuth().token)
        // Once authentication has failed, the stub answers later calls with HTTP-style 401.
        assertEquals(401, api.scan(posterBytes, null).code)
    }

    @Test
    fun expiredTokenIsRenewedBeforeTheCall() = runBlocking {
        // This private stub issues tokens that live 1 s. After a 1.2 s sleep the token is stale,
        // so a successful call shows the client authenticated again first.
        val shortLived = StubServer("app-key", "app-secret", ttlSeconds = 1)
        try {
            val api = api(server = shortLived)
            api.postAuth()
            Thread.sleep(1200)
            assertEquals(0, api.getCollections().code)
        } finally {
            shortLived.stop()
        }
    }

    @Test
    fun listsCollections() = runBlocking {
        val collections = api().getCollections()
        // total equals the number returned, so every collection comes back in one response.
        assertEquals(collections.result.size, collections.total)
        assertTrue(collections.result.any { it.id == "posters" })
    }

    @Test
    fun matchesImageBytesAndUrlWithinCollections() = runBlocking {
        val api = api()
        val byBytes = api.scan(posterBytes, null)
        assertTrue(byBytes.isSuccess())
        assertEquals("Eclipse Poster", byBytes.name)
        assertEquals(listOf("ECLIPSE", "Night meets day"), byBytes.ocr)
        // scan also takes an image URL; its second argument limits matching to one collection id.
        val byUrl = api.scan("${stub.baseUrl}/catalogue/poster-eclipse.png", "posters")
        assertEquals("poster-eclipse", byUrl.itemId)
        val otherCollection = api.scan(posterBytes, "books")
        assertFalse(otherCollection.isSuccess())
    }

    @Test
    fun scansEnterTheConfiguredUsersHistoryAndCanBeReported() = runBlocking {
        val api = api()
        api.setUserConfiguration(UserConfiguration("history-user").apply { setAge(30) })
        val first = api.scan(posterBytes, null)
        val second = api.scan(posterBytes, null)
        // With both arguments 1, the history returns a single entry, the first scan, while total
        // still counts both. Null arguments are also accepted.
        val history = api.getScanHistory(1, 1)
        assertEquals(2, history.total)
        assertEquals(first.scanId, history.result.single().scanId)
        assertEquals(0, api.getScanHistory(null, null).code)

        val report = api.reportFalsePositive(second.scanId!!, "not this poster")
        assertEquals(0, report.code)
        assertEquals(report.reportId, api.getReportStatus(report.reportId!!).reportId)
        assertNotEquals(0, api.getReportStatus("no-such-report").code)
    }

    @Test
    fun appUserRegistersLogsInChangesProfileAndLogsOut() = runBlocking {
        val api = api()
        api.setUserConfiguration(UserConfiguration("ann-device").apply { setAge(41); setGender("male") })
        assertEquals(0, api.registerAppUser("ann@example.com", "pw1", "Ann", "female", null).code)
        // Registering the same email a second time is refused.
        assertNotEquals(0, api.registerAppUser("ann@example.com", "pw2", "Ann", null, null).code)

        assertNotEquals(0, api.loginAppUser("ann@example.com", "wrong").code)
        assertFalse(api.isLoggedIn())
        // A failed login leaves the device user's configuration untouched.
        assertEquals(41, api.getUserConfiguration()!!.mUserAge)

        val login = api.loginAppUser("ann@example.com", "pw1")
        assertEquals(0, login.code)
        assertTrue(api.isLoggedIn())
        // While logged in, the user configuration no longer carries the device age of 41.
        assertNull(api.getUserConfiguration()!!.mUserAge)

        // Only the name is passed, and the gender set at registration is kept.
        val updated = api.updateAppUser(name = "Annie")
        assertEquals("Annie", updated.name)
        assertEquals("female", updated.gender)
        assertEquals("Annie", api.getLoggedInAppUser()!!.name)
        assertEquals("Annie", api.getAppUserProfile()!!.name)
        val withAvatar = api.updateAppUserAvatar(posterBytes)
        assertArrayEquals(posterBytes, java.net.URL(withAvatar.avatar).readBytes())
        assertEquals(withAvatar.avatar, api.getLoggedInAppUser()!!.avatar)

        // With a wrong secret the logout fails and the client stays logged in.
        api.setServerConfiguration(ServerConfiguration("app-key", "wrong", stub.baseUrl))
        assertNotEquals(0, api.logoutAppUser().code)
        assertTrue(api.isLoggedIn())
        api.setServerConfiguration(ServerConfiguration("app-key", "app-secret", stub.baseUrl))
        assertEquals(0, api.logoutAppUser().code)
        assertFalse(api.isLoggedIn())
        // After logout, the configuration returns to the id from init and the age and gender that
        // were set before login.
        with(api.getUserConfiguration()!!) {
            assertEquals("device-user", mUserId)
            assertEquals(41, mUserAge)
            assertEquals("male", mUserGender)
        }
    }
}
