/*
 * Tests the search result screen: its header, the web content loaded from the payload's HTML, the
 * strip of OCR lines that expands and collapses, and how new intents either replace the result or
 * push a web page. startResultScreen builds the screen from a payload and is shared with the other
 * app tests and the widget tests. The content helper reaches the WebView through the result
 * fragment and its child content fragment.
 */
package tech.dalmevo.kit.ui.app

import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tech.dalmevo.api.model.PayloadData
import tech.dalmevo.kit.R
import tech.dalmevo.kit.core.room.entity.SearchResult
import tech.dalmevo.kit.ui.util.Utils

/** Starts the result screen for a payload named "Poster" with the given OCR lines. */
internal fun startResultScreen(ocr: List<String>?): ActivityController<SearchResultActivity> {
    // The fixed name, url and HTML let tests assert on them, and ocr decides whether the strip
    // appears.
    val payload = PayloadData(name = "Poster", url = "http://item.example/1", html = "<b>Poster</b>", ocr = ocr)
    val intent = SearchResultActivity.getSearchResultIntent(RuntimeEnvironment.getApplication(), SearchResult(payload))
    // setup drives the activity through create, start, resume and visible.
    return Robolectric.buildActivity(SearchResultActivity::class.java, intent).setup()
}

@RunWith(RobolectricTestRunner::class)
class SearchResultActivityTest {

    /**
     * Looks up the result fragment by tag and then the child in the content container; the
     * non-null assertion fails the test if no content fragment is attached.
     */
    private fun content(activity: SearchResultActivity) =
        (activity.supportFragmentManager.findFragmentByTag("SearchResultFragment") as SearchResultFragment)
            .childFragmentManager.findFragmentById(R.id.search_result_content)!!.view as WebView

    @Test
    fun showsResultWithOcrStripMoreLessAndCloses() {
        val activity = startResultScreen(listOf("one", "two", "three")).get()
        assertEquals("Poster", activity.findViewById<TextView>(R.id.search_result_name)!!.text.toString())
        // The HTML is loaded with the payload url as its base URL, so relative links resolve
        // against it.
        val page = shadowOf(content(activity)).lastLoadDataWithBaseURL
        assertEquals("http://item.example/1" to "<b>Poster</b>", page.baseUrl to page.data)

        val strip = activity.findViewById<View>(R.id.llSnackbar)!!
        val list = activity.findViewById<ListView>(R.id.lvSnackList)!!
        val button = activity.findViewById<Button>(R.id.btnSnackAction)!!
        assertEquals(View.VISIBLE, strip.visibility)
        // The first click expands the strip to all three lines at 140 dp and the button then
        // offers Less; the second click collapses it to one line at 50 dp and offers More.
        for ((label, lines, dp) in listOf(Triple("Less", 3, 140f), Triple("More", 1, 50f))) {
            button.performClick()
            assertEquals(label, button.text.toString())
            assertEquals(lines, list.adapter.count)
            // Heights are compared in pixels through the same dp conversion utility.
            assertEquals(Utils.convertDpToPixel(dp, activity).toInt(), strip.layoutParams.height)
        }
        assertEquals("one", list.adapter.getItem(0))

        activity.findViewById<View>(R.id.ab_search_result_close)!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newSearchResultRestartsTheScreenWithIt() {
        val controller = startResultScreen(null)
        val activity = controller.get()
        val payload = PayloadData(name = "Book", url = "http://item.example/2")
        // A new search result is not applied in place: the activity finishes and starts a fresh
        // copy with the new intent.
        controller.newIntent(SearchResultActivity.getSearchResultIntent(activity, SearchResult(payload)))
        assertTrue(activity.isFinishing)
        val restarted = Robolectric.buildActivity(SearchResultActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("Book", restarted.findViewById<TextView>(R.id.search_result_name)!!.text.toString())
    }

    @Test
    fun withoutOcrHidesStripAndWebIntentOpensSubFragmentThatBackCloses() {
        val controller = startResultScreen(null)
        val activity = controller.get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llSnackbar)!!.visibility)

        // A web intent instead keeps the activity and, once the looper runs the transaction, loads
        // the link in the content area.
        controller.newIntent(SearchResultActivity.getWebFragmentIntent(activity, Uri.parse("http://link.example/")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("http://link.example/", shadowOf(content(activity)).lastLoadedUrl)

        // The first back press pops the web page and restores the payload HTML; only the second
        // press finishes the activity.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals("<b>Poster</b>", shadowOf(content(activity)).lastLoadDataWithBaseURL.data)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
