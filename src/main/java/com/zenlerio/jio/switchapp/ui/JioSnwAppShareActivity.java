/*
 * Shares this app's installer through a hotspot that the screen opens itself. onCreate fills in
 * the network label and password and looks up the views. startSharing then names the APK,
 * registers this activity as AppSharing's status listener and starts the server. Only when the
 * start succeeds is the instance kept in shareServer and the hotspot started. Status callbacks
 * then update the URL, status text and spinner, and both the exit confirmation and the failure
 * dialog's button stop the hotspot before leaving.
 */
package com.zenlerio.jio.switchapp.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.HotspotShareFailureDialog;
import com.zenlerio.jio.switchapp.ui.transfer.HotspotShareFailureListener;

import java.io.IOException;

import app.sharing.AppSharing;
import app.sharing.SharingStatusListener;

/**
 * Shares this app from a hotspot: starts the sharing server and hotspot, shows the network name,
 * password and download URL for the other phone, and stops sharing when closed.
 */
public class JioSnwAppShareActivity extends JioBaseActivity implements SharingStatusListener, HotspotShareFailureListener {
    static final Logger logger = Logger.getInstance();

    /**
     * Shown on screen and passed to AppSharing.start, so the displayed password always matches the
     * one used to start sharing.
     */
    private static final String SHARE_PASSWORD = "12345678";

    /**
     * Set once sharing has started; the close listener stops it.
     */
    static AppSharing shareServer;

    private TextView urlText;
    private TextView statusText;
    private View progressView;

    public JioSnwAppShareActivity() {
        super("JioSnwAppShareActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("JioSnwAppShareActivity", "onCreate");
        setContentView(R.layout.activity_snw_app_share);

        // The same label is shown to the user and passed to startSharing as the network name.
        String ssid = JioReplicationEngine.getShareSnwLabel(true);
        ((TextView) findViewById(R.id.shareSsid)).setText(getString(R.string.share_ssid, ssid));
        ((TextView) findViewById(R.id.sharePassword)).setText(getString(R.string.share_password, SHARE_PASSWORD));
        urlText = (TextView) findViewById(R.id.shareUrl);
        statusText = (TextView) findViewById(R.id.shareStatus);
        progressView = findViewById(R.id.shareProgress);
        findViewById(R.id.shareCloseButton).setOnClickListener(new SnwAppShareCloseListener(this));

        // Runs only after the views are looked up, because both the failure and the success paths
        // write to progressView and statusText.
        startSharing(ssid);
    }

    private void startSharing(String ssid) {
        AppSharing appSharing = AppSharing.getInstance();
        // The download is offered under the app's label with .apk added.
        appSharing.setAppName(getString(R.string.app_name) + ".apk");
        // The listener is set before start so no status callback from then on is missed.
        appSharing.setStatusListener(this);
        try {
            appSharing.start(ssid, SHARE_PASSWORD, AppSharing.port, getApplicationContext());
        } catch (IOException e) {
            logger.error("JioSnwAppShareActivity", "startSharing: server not started " + e);
            // On failure shareServer is left unchanged and the hotspot is never started; the
            // return also skips the starting status.
            showShareFailure();
            return;
        }
        // Static, so it outlives this activity; stopSharing depends on it being set only after a
        // successful start.
        shareServer = appSharing;
        statusText.setText(R.string.share_status_starting);
        progressView.setVisibility(View.VISIBLE);
        shareServer.startAppSharingHotSpot();
    }

    private void stopSharing() {
        // Stays null until some start succeeds, and stopping is then a no-op.
        if (shareServer != null) {
            shareServer.stopAppSharingHotSpot();
        }
    }

    private void showShareFailure() {
        // The spinner is hidden first so it does not keep spinning behind the dialog.
        progressView.setVisibility(View.GONE);
        new HotspotShareFailureDialog().show(getSupportFragmentManager(), "HotspotShareFailureDialog");
    }

    @Override
    public void onServerUrl(String serverUrl) {
        logger.info("JioSnwAppShareActivity", "onServerUrl: " + serverUrl);
        // The URL is what the other phone needs, and the ready status and hidden spinner end the
        // starting phase.
        urlText.setText(getString(R.string.share_url, serverUrl));
        statusText.setText(R.string.share_status_ready);
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void onSharingInterrupted() {
        logger.warn("JioSnwAppShareActivity", "onSharingInterrupted");
        showShareFailure();
    }

    @Override
    public void onSharingProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSharingCancelled() {
        logger.info("JioSnwAppShareActivity", "onSharingCancelled");
        statusText.setText(R.string.share_status_stopped);
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; leaving goes through the exit confirmation, whose yes stops
        // sharing.
        showExitConfirmDialog();
    }

    @Override
    public void onButtonClicked(Button button) {
        int tag = getButtonTag(button);
        logger.info("JioSnwAppShareActivity", "onButtonClicked tag:" + tag);
        switch (tag) {
            case R.string.dialog_hotspotShare_failure_button:
                // the dialog also reports its button when it is cancelled
                if (!isFinishing()) {
                    // A second report after finish() sees isFinishing, so sharing is stopped and
                    // the screen finished only once.
                    stopSharing();
                    finish();
                }
                break;
            case R.string.exit_confirm_yes:
                // The hotspot is stopped before the base class handles the button.
                stopSharing();
                super.onButtonClicked(button);
                break;
            default:
                super.onButtonClicked(button);
                break;
        }
    }

    /**
     * Views are built in onCreate from the screen's own layout, so these base hooks stay empty and
     * no fragment is returned.
     */
    @Override
    protected void setupViews() {
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected Fragment getCurrentFragment() {
        return null;
    }
}
