/*
 * Tests the dialog fragments on a started result screen: the update prompt in optional and
 * mandatory form, the timed notification and the progress spinner. Each show call commits a
 * fragment transaction, so the main looper is idled before a dialog is looked up and after each
 * click.
 */
package tech.dalmevo.kit.ui.app

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.dalmevo.kit.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    /**
     * Runs pending main-looper work, such as fragment commits and posted dismissals.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun updateDialogOptionalAndMandatoryOpenTheStore() {
        // Each pass uses a new activity because the positive button finishes the activity it runs
        // on.
        for ((required, message) in listOf(false to R.string.app_update_available, true to R.string.app_update_mandatory)) {
            val activity = startResultScreen(null).get()
            AppUpdateDialogFragment.show(activity.supportFragmentManager, required)
            idle()
            // The fragment is found by its class name, the tag that show uses.
            val dialog = (activity.supportFragmentManager.findFragmentByTag(AppUpdateDialogFragment::class.java.name)
                    as AppUpdateDialogFragment).dialog as AlertDialog
            assertEquals(activity.getString(message), dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text)
            // A mandatory update hides the negative button so that the prompt can't be declined.
            assertEquals(if (required) View.GONE else View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertTrue(activity.isFinishing)
            val store = shadowOf(activity).nextStartedActivity
            // The positive button opens the store page for the app's package through a market view
            // intent.
            assertEquals(Intent.ACTION_VIEW to "market://details?id=tech.dalmevo.kit", store.action to store.dataString)
        }
    }

    @Test
    fun mandatoryUpdateDialogStaysMandatoryAfterRecreationAndBack() {
        val controller = startResultScreen(null)
        AppUpdateDialogFragment.show(controller.get().supportFragmentManager, true)
        idle()
        // Recreation rebuilds the fragment from saved state, and the still-hidden negative button
        // shows that the mandatory flag survived.
        controller.recreate()
        idle()
        val dialog = (controller.get().supportFragmentManager.findFragmentByTag(AppUpdateDialogFragment::class.java.name)
                as AppUpdateDialogFragment).dialog as AlertDialog
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        // Back must not dismiss a mandatory prompt.
        dialog.onBackPressed()
        idle()
        assertTrue(dialog.isShowing)
    }

    @Test
    fun notificationShowsTextAndImageThenDismissesItself() {
        val activity = startResultScreen(null).get()
        val notification = NotificationDialogFragment()
        notification.setText("Saved")
        // false selects the error drawable that is checked below.
        notification.setSuccess(false)
        notification.show(activity)
        idle()
        assertEquals("Saved", notification.mTextView.text.toString())
        assertEquals(R.drawable.notification_error, shadowOf(notification.mImageView.drawable).createdFromResId)
        // "Saved" gives 1.3 s, truncated to 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(990))
        assertTrue(notification.dialog!!.isShowing)
        // The last 10 ms reach the 1000 ms mark, when the posted dismissal runs and removes the
        // fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        assertFalse(notification.isAdded)
    }

    @Test
    fun progressShowsAndHides() {
        val activity = startResultScreen(null).get()
        val progress = ProgressDialogFragment()
        progress.show(activity)
        idle()
        // The fragment's view is the ProgressBar itself.
        assertTrue(progress.view is ProgressBar && progress.dialog!!.isShowing)
        // hide takes the activity, as show does, and the fragment is gone once the looper has
        // idled.
        progress.hide(activity)
        idle()
        assertFalse(progress.isAdded)
    }
}
