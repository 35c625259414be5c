/*
 * A toast-like dialog fragment that shows a text and a success or error image, then dismisses
 * itself after a delay that depends on the text length. setText and setSuccess store their values
 * and call updateView, which applies them only once the view exists. onViewCreated calls it again,
 * so values set before show() still appear. The mScheduledDismiss flag allows one timer per show,
 * and show() clears it.
 */
package tech.dalmevo.kit.ui.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import tech.dalmevo.kit.R;
import tech.dalmevo.kit.ui.widget.ScantoTextView;

public class NotificationDialogFragment extends NoTitleDialogFragment {

    private static final String FRAGMENT_TAG = NotificationDialogFragment.class.getCanonicalName();

    ScantoTextView mTextView;

    ImageView mImageView;

    private String mText;

    private boolean mSuccess = true;

    /**
     * Set once a dismiss timer is posted; reset by show() so a reused instance gets a new timer.
     */
    private boolean mScheduledDismiss = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notification_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTextView = (ScantoTextView) getView().findViewById(R.id.notification_dialog_text);
        mImageView = (ImageView) getView().findViewById(R.id.notification_dialog_image);
        updateView();
    }

    /**
     * Does nothing while the activity is finishing. The commit allows state loss, so a call made
     * after state saving still adds the fragment instead of throwing.
     */
    public void show(AppCompatActivity activity) {
        if (activity.isFinishing()) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(this, FRAGMENT_TAG).commitAllowingStateLoss();
        mScheduledDismiss = false;
    }

    public void hide(AppCompatActivity activity) {
        if (activity.isFinishing()) {
            return;
        }
        activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    public void setText(String text) {
        mText = text;
        updateView();
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
        updateView();
    }

    @SuppressWarnings("deprecation")
    private void updateView() {
        // Before the view is created, the values are only stored.
        if (getView() == null) {
            return;
        }
        int resId = mSuccess ? R.drawable.notification_success : R.drawable.notification_error;
        Drawable image = ResourcesCompat.getDrawable(getResources(), resId, null);

        mTextView.setText(mText);
        mImageView.setImageDrawable(image);

        getView().requestLayout();

        // No timer is posted while the text is null, so a fragment given only setSuccess stays
        // until hide() or a later setText.
        if (mText != null && getView() != null && !mScheduledDismiss) {
            // Display time grows with text length, capped at 5 seconds
            final long time = (long) Math.min(1 + 0.06 * mText.length(), 5) * 1000;
            // The cast applies before the multiply, so the delay is whole seconds. For example, 20
            // characters give 1 + 1.2 = 2.2, truncated to 2000 ms; 70 characters give 5.2, capped
            // at 5, so 5000 ms.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissAllowingStateLoss();
                }
            }, time);
            mScheduledDismiss = true;
        }
    }
}
