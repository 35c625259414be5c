package tech.dalmevo.kit.ui.app;

import android.app.Dialog;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

/**
 * Base fragment of the kit's screens, with dialog helpers shared with the activities.
 */
public abstract class BaseFragment extends Fragment {

    public static void dismissIfShowing(@Nullable Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
