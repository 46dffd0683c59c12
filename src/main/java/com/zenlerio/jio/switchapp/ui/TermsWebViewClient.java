/*
 * Keeps link navigation inside the terms WebView. Each clicked URL is loaded in the same view with
 * the progress bar shown again, and returning true tells WebView the load is handled here.
 */
package com.zenlerio.jio.switchapp.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

class TermsWebViewClient extends WebViewClient {
    final TandCsActivity activity;
    final ProgressBar progressBar;

    TermsWebViewClient(TandCsActivity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        this.progressBar.setVisibility(0);
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }
}
