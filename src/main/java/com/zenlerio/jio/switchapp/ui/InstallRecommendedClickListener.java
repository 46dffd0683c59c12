package com.zenlerio.jio.switchapp.ui;

import android.view.View;

import com.zenlerio.jio.switchapp.R;

/**
 * Install button handler. The order matters: the terms acceptance is recorded and the Wi-Fi state
 * is refreshed before onWifi is read.
 */
class InstallRecommendedClickListener implements View.OnClickListener {
    final StartActivity activity;

    InstallRecommendedClickListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.acceptTnCs();
        // Must run before the flag check below, or a stale onWifi value decides the branch.
        this.activity.refreshConnectionStatus();
        StartActivity.logger.warn("StartActivity", "mInstallRecommendedAppsButton.click mIsOnWifiNetwork? " + this.activity.onWifi + ", ");
        if (this.activity.onWifi) {
            StartActivity.access$1200(this.activity, true);
        }
        // Runs whether or not the device is on Wi-Fi; the Wi-Fi handling above is only an extra
        // step first.
        StartActivity.access$1100(this.activity, 2, null);
        StartActivity.analyticsHelper.trackEvent(this.activity.getResources().getStringArray(R.array.hs_install_button), this.activity.getApplicationContext());
    }
}
