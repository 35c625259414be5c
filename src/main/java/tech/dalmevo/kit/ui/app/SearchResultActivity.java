/*
 * Screen that displays one search result. The result arrives as JSON in an intent extra, is parsed
 * with Gson in onCreate, and is handed to a SearchResultFragment, which is added once and found by
 * tag after recreation. The result's OCR lines, if any, appear in a bar that shows the first line
 * collapsed or all lines expanded. The static helpers build intents that target this package and
 * reuse a running instance. onNewIntent opens a web sub-fragment for a URI extra or restarts the
 * screen for a new result, and Back goes to the fragment before the activity.
 */
package tech.dalmevo.kit.ui.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import tech.dalmevo.kit.R;
import tech.dalmevo.kit.core.room.entity.SearchResult;
import tech.dalmevo.kit.ui.util.Utils;
import tech.dalmevo.kit.ui.web.WebFragment;

public class SearchResultActivity extends BaseActivity {

    private static final String ACTION_SEARCH_RESULT_ACTIVITY = "tech.dalmevo.kit.core.action.ACTION_SEARCH_RESULT_ACTIVITY";
    private static final String EXTRA_WEB_URI = "webUri";
    private static final String EXTRA_SEARCH_RESULT = "searchResult";
    /**
     * Backing list of mOcrAdapter. The click handler clears and refills it in place before
     * notifying the adapter, so the list object itself must stay the same.
     */
    ArrayList<String> mOcrList = new ArrayList<String>();
    ArrayAdapter<String> mOcrAdapter;
    /**
     * False while the bar shows only the first OCR line, true while it shows all of them.
     */
    boolean isSnackbarShowMore;

    @NonNull
    public static Intent getSearchResultMainIntent(@NonNull Context context) {
        Intent intent = new Intent(ACTION_SEARCH_RESULT_ACTIVITY);
        // With SINGLE_TOP and CLEAR_TOP, a running instance is brought to the top and activities
        // above it are closed. That instance receives the intent in onNewIntent instead of being
        // recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Setting the package limits resolution of the custom action to this app.
        intent.setPackage(context.getPackageName());
        return intent;
    }

    @NonNull
    public static Intent getSearchResultIntent(@NonNull Context context, @NonNull SearchResult searchResult) {
        Gson gson = new Gson();
        // The result travels as a JSON string, so SearchResult only has to be serializable by
        // Gson, not Parcelable.
        String strObj = gson.toJson(searchResult);
        return getSearchResultMainIntent(context).putExtra(EXTRA_SEARCH_RESULT, strObj);
    }

    @NonNull
    public static Intent getWebFragmentIntent(@NonNull Context context, @NonNull Uri webUri) {
        // This intent carries no search-result extra, so handleIntent only opens the web view for
        // it.
        return getSearchResultMainIntent(context).putExtra(EXTRA_WEB_URI, webUri);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        String strSearchResult = getIntent().getStringExtra(EXTRA_SEARCH_RESULT);
        Gson gson = new Gson();
        SearchResult searchResult = gson.fromJson(strSearchResult, SearchResult.class);
        SearchResultFragment searchResultFragment;
        // The fragment manager restores the fragment after recreation, so it is added only on a
        // first creation. The parsed result is assigned below in both cases.
        if (savedInstanceState == null) {
            searchResultFragment = SearchResultFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment, searchResultFragment, SearchResultFragment.class.getSimpleName())
                    .commit();
        } else {
            searchResultFragment = (SearchResultFragment) getSupportFragmentManager()
                    .findFragmentByTag(SearchResultFragment.class.getSimpleName());
        }

        searchResultFragment.mSearchResult = searchResult;
        final LinearLayout llSnackbar = (LinearLayout) findViewById(R.id.llSnackbar);
        // searchResult and its payload are dereferenced here, so the launching intent must carry
        // the search-result extra.
        final List<String> ocrs = searchResult.mPayloadData.getOcr();

        if (ocrs != null && ocrs.size() > 0) {
            llSnackbar.setVisibility(View.VISIBLE);

            // The bar starts collapsed, with only the first OCR line, and its height is set to 50
            // below.
            mOcrList.add(ocrs.get(0));
            mOcrAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mOcrList);
            ListView lvSnackList = (ListView) findViewById(R.id.lvSnackList);
            lvSnackList.setAdapter(mOcrAdapter);
            final Button btnSnackAction = (Button) findViewById(R.id.btnSnackAction);
            btnSnackAction.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each tap flips the state and rebuilds the list. Expanded shows every line in
                    // a 140-high bar with the button reading Less; collapsed shows the first line
                    // in a 50-high bar with More.
                    isSnackbarShowMore = !isSnackbarShowMore;
                    mOcrList.clear();
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llSnackbar.getLayoutParams();
                    if (isSnackbarShowMore) {

                        lp.height = (int) Utils.convertDpToPixel(140, SearchResultActivity.this);
                        llSnackbar.setLayoutParams(lp);
                        mOcrList.addAll(ocrs);
                        btnSnackAction.setText("Less");
                    } else {
                        lp.height = (int) Utils.convertDpToPixel(50, SearchResultActivity.this);
                        llSnackbar.setLayoutParams(lp);
                        mOcrList.add(ocrs.get(0));
                        btnSnackAction.setText("More");
                    }
                    mOcrAdapter.notifyDataSetChanged();
                }
            });

            // Gives the bar its initial collapsed height, matching the single line added above.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llSnackbar.getLayoutParams();
            lp.height = (int) Utils.convertDpToPixel(50, this);
            llSnackbar.setLayoutParams(lp);
        } else {
            llSnackbar.setVisibility(View.GONE);
        }

        findViewById(R.id.ab_search_result_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls, including a restart below, see the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    public void handleIntent(@NonNull Intent intent) {
        Uri uri = intent.getParcelableExtra(EXTRA_WEB_URI);
        if (uri != null) {
            openWebFragment(uri,null);
        }
        // onCreate builds the screen from the search result, so a new one starts a fresh screen.
        if (intent.hasExtra(EXTRA_SEARCH_RESULT)) {
            finish();
            startActivity(intent);
        }
    }

    /**
     * Expects the SearchResultFragment under its tag. A WebFragment built from the URI string and
     * the optional html is set as that fragment's sub-fragment and then shown.
     */
    protected void openWebFragment(@NonNull Uri uri,@Nullable String html) {
        SearchResultFragment searchResultFragment = (SearchResultFragment)
                getSupportFragmentManager().findFragmentByTag(SearchResultFragment.class.getSimpleName());
        searchResultFragment.setSubFragment(WebFragment.create(uri.toString(), html));
        searchResultFragment.showSubFragment();
    }

    @Override
    public void onBackPressed() {
        SearchResultFragment searchResultFragment = (SearchResultFragment)
                getSupportFragmentManager().findFragmentByTag(SearchResultFragment.class.getSimpleName());
        // The fragment handles Back first; only when it returns false does the activity take its
        // default action.
        if (!searchResultFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

}
