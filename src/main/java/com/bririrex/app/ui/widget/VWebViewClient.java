/*
 * Passes page start and finish events to a listener after WebViewClient's own handling, and loads
 * each clicked link inside the same WebView.
 */
package com.bririrex.app.ui.widget;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps links inside the web view and tells the page listener when a page starts and finishes
 * loading.
 */
public class VWebViewClient extends WebViewClient {

    public interface WebViewPageListener {
        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onPageFinished(WebView view, String url);
    }

    private final WebViewPageListener pageListener;

    /**
     * The listener is used without null checks, so it must be non-null before the first page
     * loads.
     */
    public VWebViewClient(WebViewPageListener listener) {
        pageListener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading here and returning true keeps navigation in this view instead of handing the URL
        // to another app.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        pageListener.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        pageListener.onPageFinished(view, url);
    }
}
