package tech.dalmevo.kit.ui.app;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialog fragment whose dialog has no title bar; subclasses supply the content view.
 */
public class NoTitleDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }
}
