/*
 * Tests two widgets on a started result screen. ScantoTextView renders HTML text in which only a
 * LEGAL link is live, and that link opens WebActivity. MoveUpwardBehavior shifts a
 * CoordinatorLayout child up by the height of a shown Snackbar.
 */
package tech.dalmevo.kit.ui.widget

import android.net.Uri
import android.os.Looper
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.dalmevo.kit.R
import tech.dalmevo.kit.ui.app.startResultScreen
import tech.dalmevo.kit.ui.web.WebActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    @Test
    fun textHtmlLegalLinkOpensWebActivityOtherLinksInert() {
        val activity = startResultScreen(null).get()
        // The textHtml attribute points at a string resource, which is rendered as HTML with its
        // tags dropped from the visible text.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.textHtml, "@string/legal").build()
        assertEquals("Legal", ScantoTextView(activity, attrs).text.toString())

        val view = ScantoTextView(activity)
        // setTextViewHtml is expected to replace URL spans with its own clickable spans.
        view.setTextViewHtml("<a href=\"http://other.example/\">Other</a> <a href=\"LEGAL\">Legal</a>")
        val text = view.text as Spanned
        // No URLSpan remains, so no link can open through the default URL handling.
        assertEquals(0, text.getSpans(0, text.length, URLSpan::class.java).size)
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        // Sorting by start puts the other link at index 0 and LEGAL at index 1, and clicking the
        // first starts nothing.
        spans[0].onClick(view)
        assertNull(shadowOf(activity).nextStartedActivity)
        spans[1].onClick(view)

        // The LEGAL link starts WebActivity, titled Legal, which loads the legal page.
        val web = Robolectric.buildActivity(WebActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("Legal", web.title)
        val page = web.supportFragmentManager.fragments[0].view as WebView
        assertEquals(Uri.parse("http://docs.example/app/legal.php").toString(), shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun moveUpwardBehaviorLiftsViewAboveShownSnackbar() {
        val activity = startResultScreen(null).get()
        val coordinator = CoordinatorLayout(activity)
        val child = View(activity)
        coordinator.addView(child, CoordinatorLayout.LayoutParams(100, 100).apply { behavior = MoveUpwardBehavior() })
        activity.setContentView(coordinator)
        val snackbar = Snackbar.make(coordinator, "Saved", Snackbar.LENGTH_INDEFINITE)
        snackbar.show()
        // A second of looper time lets the Snackbar lay out and finish showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(snackbar.view.height > 0)
        // The child moves up by exactly the Snackbar's height.
        assertEquals(-snackbar.view.height.toFloat(), child.translationY, 0f)
    }
}
