/*
 * Shows an "update available" alert whose behaviour depends on a single required flag. The static
 * show() adds at most one instance per fragment manager. onCreateDialog builds either a
 * cancellable offer with a decline button or a non-cancellable prompt. Either positive button
 * closes the host activity and starts the store intent from AppStoreUtils. The flag is set before
 * showing, kept in the saved state, and read back before the dialog is rebuilt.
 */
package tech.dalmevo.kit.ui.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import tech.dalmevo.kit.R;
import tech.dalmevo.kit.core.util.AppStoreUtils;

public class AppUpdateDialogFragment extends DialogFragment {

    /**
     * Bundle key under which the required flag survives recreation.
     */
    private static final String KEY_REQUIRED = "required";

    private boolean mRequired;

    /**
     * The class name serves as the tag, so a call while an instance is already in the manager does
     * nothing. For example, a second update check while the first dialog is still up shows no
     * second dialog, and its required value is ignored.
     */
    public static void show(@NonNull FragmentManager fragmentManager, boolean required) {
        final String fragmentTag = AppUpdateDialogFragment.class.getName();
        if (fragmentManager.findFragmentByTag(fragmentTag) == null) {
            AppUpdateDialogFragment fragment = new AppUpdateDialogFragment();
            fragment.setRequired(required);
            fragment.show(fragmentManager, fragmentTag);
        }
    }

    /**
     * Must be called before show(), because onCreateDialog reads the flag when the dialog is
     * built. The flag is kept in the saved state, so a recreated dialog stays as it was.
     */
    public void setRequired(boolean required) {
        mRequired = required;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_REQUIRED, mRequired);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On a first creation the bundle is null and the value from setRequired stands. After
        // recreation the saved value replaces the new instance's default of false.
        if (savedInstanceState != null) {
            mRequired = savedInstanceState.getBoolean(KEY_REQUIRED);
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.update_available);

        // The mandatory variant has no negative button and cannot be cancelled, so the only way on
        // leads to the store.
        if (mRequired) {
            setCancelable(false);
            dialog
                    .setMessage(R.string.app_update_mandatory)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishAndOpenAppStore();
                        }
                    });
        } else {
            dialog
                    .setMessage(R.string.app_update_available)
                    .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishAndOpenAppStore();
                        }
                    })
                    .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // skip
                        }
                    });
        }

        return dialog.create();
    }

    /**
     * The host activity is finished before the store intent is started, and the intent is launched
     * from the fragment rather than the finishing activity.
     */
    private void finishAndOpenAppStore() {
        getActivity().finish();
        startActivity(AppStoreUtils.openAppStoreIntent(getActivity()));
    }
}
