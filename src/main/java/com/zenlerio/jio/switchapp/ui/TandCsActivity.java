/*
 * Shows the EULA page, whose URL the application supplies, in a WebView with zoom controls,
 * overview mode and a wide viewport. One progress bar is handed to both the page client and the
 * chrome client. Back steps through the page's history before leaving the activity.
 */
package com.zenlerio.jio.switchapp.ui;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;

public class TandCsActivity extends android.support.v4.app.FragmentActivity {
    private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// keep the screen on while the terms are shown
		getWindow().addFlags(128);		
		
		setContentView(R.layout.activity_tandc);

		String eulaUrl = JioSwitchApplication.getEulaUrl();
		setupWebView(eulaUrl);		
	}

	@Override
	public void onBackPressed() {
        if(!goBackIfPossible()) {
            super.onBackPressed();
        }
	}
	
	private void setupWebView(String url) {
    	ProgressBar pb = ProgressBar.class.cast(findViewById(R.id.progressBar));
    	
		webView = WebView.class.cast(findViewById(R.id.webView));
		WebSettings webSettings = webView.getSettings();
		boolean enabled = true;
		webSettings.setBuiltInZoomControls(enabled);
		webSettings.setLoadWithOverviewMode(enabled);
		webSettings.setUseWideViewPort(enabled);
		
		webView.setWebViewClient(new TermsWebViewClient(this, pb));
		webView.setWebChromeClient(new TermsWebChromeClient(this, pb));

		webView.loadUrl(url);		
	}
	
	/**
	 * Returns true after stepping back one page. False means there is no history, and
	 * onBackPressed then closes the activity through the default path.
	 */
	private boolean goBackIfPossible() {
        boolean canGoBack = false;		
		
        if (webView.canGoBack()) {
            webView.goBack();
            canGoBack = true;
        }
        
        return canGoBack;
	}	
}
