package com.zenlerio.jio.switchapp.ui;

import android.view.View;

import com.zenlerio.jio.switchapp.R;

/**
 * Install button handler. The order matters: pending actions are cancelled and the Wi-Fi state is
 * refreshed before isOnWifiNetwork is read.
 */
class InstallRecommendedClickListener implements View.OnClickListener {
    final StartActivity activity;

    InstallRecommendedClickListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.cancelPendingActions();
        // Must run before the flag check below, or a stale isOnWifiNetwork value decides the
        // branch.
        this.activity.updateWifiNetworkState();
        StartActivity.logger.warning("StartActivity", "mInstallRecommendedAppsButton.click mIsOnWifiNetwork? " + this.activity.isOnWifiNetwork + ", ");
        if (this.activity.isOnWifiNetwork) {
            this.activity.handleWifiConnection();
        }
        // Runs whether or not the device is on Wi-Fi; the Wi-Fi handling above is only an extra
        // step first.
        this.activity.performAction(2, null);
        StartActivity.adManager.trackEvent(this.activity.getResources().getStringArray(R.array.hs_install_button), this.activity.getApplicationContext());
    }
}
