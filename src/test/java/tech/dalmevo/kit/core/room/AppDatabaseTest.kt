/*
 * Builds a Room database, saves two search results and checks that the DAO lists them newest first
 * with each payload's optional fields intact. The test runs under Robolectric so that Room can use
 * the application context, and it closes the database at the end.
 */
package tech.dalmevo.kit.core.room

import android.arch.persistence.room.Room
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.dalmevo.api.model.PayloadData
import tech.dalmevo.kit.core.room.entity.SearchResult

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    @Test
    fun savedResultsReadBackNewestFirst() {
        // allowMainThreadQueries is needed because the test calls the DAO directly on the test
        // thread, and Room rejects queries there otherwise.
        val db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java, "ScantoKitDB")
            .allowMainThreadQueries().build()
        db.saveSearchResult(SearchResult(PayloadData(name = "first", ocr = listOf("a", "b"))), false)
        db.saveSearchResult(SearchResult(PayloadData(name = "second", code = 0, url = "http://item.example/2")), false)
        val all = db.searchResultDao().all
        assertEquals(listOf("second", "first"), all.map { it.mPayloadData.name })
        // The later save holds the larger id, and a payload built with code 0 is expected to count
        // as a success.
        assertTrue(all[0].mId > all[1].mId && all[0].mPayloadData.isSuccess())
        // Pairing the values lets one assertion check the second item's url and the first item's
        // OCR lines, so both optional fields are shown to survive storage.
        assertEquals("http://item.example/2" to listOf("a", "b"), all[0].mPayloadData.url to all[1].mPayloadData.ocr)
        db.close()
    }
}
