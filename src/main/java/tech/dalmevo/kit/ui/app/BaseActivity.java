/*
 * Base for the app's activities. It records whether the activity is resumed or destroyed, keeps at
 * most one error alert at a time, and adds helpers for starting activities, the Up button and
 * full-screen mode. The error alert lives only while the activity is in the foreground: onPause
 * dismisses it and drops the reference, so a later showErrorDialog builds a new one.
 */
package tech.dalmevo.kit.ui.app;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import tech.dalmevo.kit.R;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * True from onResume until onPause, readable through isActivityResumed.
     */
    private boolean mActivityResumed;

    /**
     * Set in onDestroy before the superclass runs its teardown and never cleared, so it stays true
     * for the rest of this instance's life.
     */
    private boolean mActivityDestroyed;

    /**
     * Null whenever no error alert exists; cleared both by the alert's dismiss listener and by
     * onPause.
     */
    @Nullable
    private AlertDialog mErrorDialog;

    public boolean isActivityResumed() {
        return mActivityResumed;
    }

    public boolean isActivityDestroyed() {
        return mActivityDestroyed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        Log.e(getClass().getSimpleName(), "@@@@ onCreate @@@@");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityResumed = false;
        // The field is nulled right after the dismiss call whether or not the dismiss listener
        // runs, so the first showErrorDialog after resuming always builds a new alert.
        BaseFragment.dismissIfShowing(mErrorDialog);
        mErrorDialog = null;
    }

    @Override
    protected void onDestroy() {
        mActivityDestroyed = true;
        super.onDestroy();
    }

    /**
     * While an error dialog is showing, a new message is not applied; the existing dialog is only
     * re-shown. Once dismissed, it is dropped, so the next error builds a fresh one.
     */
    protected void showErrorDialog(@NonNull String message) {
        if (mErrorDialog == null) {
            mErrorDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mErrorDialog = null;
                        }
                    })
                    .create();
        }
        if (!mErrorDialog.isShowing()) {
            mErrorDialog.show();
        }
    }

    /**
     * If no activity can handle the intent, a short toast is shown instead of throwing. Other
     * exceptions from startActivity still propagate.
     */
    protected void tryStartActivity(@NonNull Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_message_activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home item goes through goUp, which subclasses can override; by default
        // it just finishes the activity.
        if (item.getItemId() == android.R.id.home) {
            goUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void goUp() {
        finish();
    }

    protected void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    protected void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    /**
     * True both sets the window's fullscreen flag, which hides the status bar, and hides the
     * action bar; false reverses both. Either action bar call is skipped when the activity has no
     * support action bar.
     */
    public void toggleFullScreenNoActionBar(boolean isFullScreen) {
        toggleStatusBar(!isFullScreen);
        if (isFullScreen) {
            hideActionBar();
        } else {
            showActionBar();
        }
    }

    private void toggleStatusBar(boolean show) {
        if (show) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
