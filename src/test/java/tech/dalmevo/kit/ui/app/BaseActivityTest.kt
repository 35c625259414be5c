/*
 * Takes a started result screen through the shared activity behaviour: error dialogs, the toast
 * for an intent that no activity handles, full-screen mode and the home button. The steps run in
 * order on one activity, and the home step comes last because it finishes the activity.
 */
package tech.dalmevo.kit.ui.app

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tech.dalmevo.kit.R

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun errorDialogToastFullScreenAndHome() {
        // startResultScreen is defined in SearchResultActivityTest and returns a controller that
        // has already gone through setup.
        val controller = startResultScreen(null)
        val activity = controller.get()
        activity.showErrorDialog("Broken")
        val dialog = ShadowDialog.getLatestDialog()
        // A second error while one is showing reuses the showing dialog and keeps the first
        // message.
        activity.showErrorDialog("Other")
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals("Broken", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertTrue(dialog.isShowing)
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the dismissal finish before the next showErrorDialog call,
        // which then creates a fresh dialog.
        shadowOf(Looper.getMainLooper()).idle()
        activity.showErrorDialog("Again")
        val again = ShadowDialog.getLatestDialog()
        assertEquals("Again", again.findViewById<TextView>(android.R.id.message)!!.text)
        // Pausing the activity is expected to dismiss its error dialog.
        controller.pause()
        assertFalse(again.isShowing)

        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for intents that
        // no activity resolves, so tryStartActivity has to take its toast path.
        shadowOf(activity.application).checkActivities(true)
        activity.tryStartActivity(Intent("tech.dalmevo.kit.NO_SUCH_ACTION"))
        assertEquals(activity.getString(R.string.error_message_activity_not_found), ShadowToast.getTextOfLatestToast())

        activity.toggleFullScreenNoActionBar(true)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertFalse(activity.supportActionBar!!.isShowing)

        // The home item is handled, returning true, and finishes the activity.
        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertTrue(activity.isFinishing)
    }
}
