package tech.dalmevo.kit.ui.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tech.dalmevo.api.model.PayloadData;
import tech.dalmevo.kit.R;
import tech.dalmevo.kit.core.room.entity.SearchResult;
import tech.dalmevo.kit.ui.web.WebFragment;

/**
 * Shows a SearchResult's name and its web content (HTML if present, else the URL). A sub-fragment
 * can replace the content until back is pressed.
 */
public class SearchResultFragment extends BaseFragment {

    /**
     * Set by the activity before the view is created.
     */
    SearchResult mSearchResult;

    private Fragment mSubFragment;

    public static SearchResultFragment newInstance() {
        return new SearchResultFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);
        PayloadData payloadData = mSearchResult.mPayloadData;
        ((TextView) view.findViewById(R.id.search_result_name)).setText(payloadData.getName());
        // After recreation the child fragment manager restores the content itself.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.search_result_content, WebFragment.create(payloadData.getUrl(), payloadData.getHtml()))
                    .commit();
        }
        return view;
    }

    public void setSubFragment(Fragment fragment) {
        mSubFragment = fragment;
    }

    /**
     * Replaces the content with the sub-fragment on the back stack, so back brings the content back.
     */
    public void showSubFragment() {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.search_result_content, mSubFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Returns true when it closed a shown sub-fragment.
     */
    public boolean onBackPressed() {
        return getChildFragmentManager().popBackStackImmediate();
    }
}
