/*
 * Shows web content in a WebView that the fragment builds in code, with no layout. create stores
 * the URL and optional HTML in the argument bundle, and onCreateView reads them back to choose how
 * to load. When HTML is present it is rendered as the page, with the URL serving only as its base;
 * otherwise the URL itself is fetched.
 */
package tech.dalmevo.kit.ui.web;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tech.dalmevo.kit.ui.app.BaseFragment;

/**
 * WebView showing the given HTML (with the URL as its base) or, without HTML, loading the URL.
 */
public class WebFragment extends BaseFragment {

    private static final String ARG_URL = "url";
    private static final String ARG_HTML = "html";

    /**
     * Both values go into the arguments rather than fields, so they survive the fragment being
     * recreated by the framework.
     */
    @NonNull
    public static WebFragment create(@Nullable String url, @Nullable String html) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_HTML, html);
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(getContext());
        // Keeps redirects and followed links inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        String url = getArguments().getString(ARG_URL);
        String html = getArguments().getString(ARG_HTML);
        // The HTML is decoded as UTF-8, and relative links and resources inside it resolve against
        // url.
        if (html != null) {
            webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
        } else {
            webView.loadUrl(url);
        }
        return webView;
    }
}
