/*
 * A layout-only progress dialog that the caller adds with show() and removes with hide() on the
 * same instance. Both calls do nothing while the activity is finishing, and both commit allowing
 * state loss, so they do not throw after state has been saved.
 */
package tech.dalmevo.kit.ui.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tech.dalmevo.kit.R;

public class ProgressDialogFragment extends NoTitleDialogFragment {

    private static final String FRAGMENT_TAG = ProgressDialogFragment.class.getCanonicalName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.progress_dialog, container, false);
    }

    public void show(FragmentActivity activity) {
        if (activity.isFinishing()) {
            return;
        }
        activity.getSupportFragmentManager().beginTransaction().add(this, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    public void hide(FragmentActivity activity) {
        if (activity.isFinishing()) {
            return;
        }
        activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
