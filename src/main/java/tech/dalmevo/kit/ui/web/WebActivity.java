/*
 * Opens a single web page under a caller-supplied title. start packs the title and URI into the
 * launch intent; onCreate sets the title from it on every creation and, only on the first, adds a
 * WebFragment that loads the URI's string form with no HTML.
 */
package tech.dalmevo.kit.ui.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import tech.dalmevo.kit.ui.app.BaseActivity;

/**
 * Shows one web page (a WebFragment) under the given title.
 */
public class WebActivity extends BaseActivity {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URI = "uri";

    public static void start(@NonNull Context context, String title, @NonNull Uri uri) {
        context.startActivity(new Intent(context, WebActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URI, uri));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        // After a recreation the fragment manager has already restored the earlier WebFragment, so
        // adding another here would stack a second WebView on it.
        if (savedInstanceState == null) {
            Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, WebFragment.create(uri.toString(), null))
                    .commit();
        }
    }
}
