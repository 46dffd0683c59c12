package com.zenlerio.jio.switchapp.ui;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

class TermsWebChromeClient extends WebChromeClient {
    final TandCsActivity activity;
    final ProgressBar progressBar;

    TermsWebChromeClient(TandCsActivity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Only a progress of exactly 100 hides the bar. Values in between leave it
        // showing.
        if (newProgress == 100) {
            this.progressBar.setVisibility(View.GONE);
        }
    }
}
