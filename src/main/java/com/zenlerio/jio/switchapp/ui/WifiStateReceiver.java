/*
 * Turns Wi-Fi broadcasts into updates of the activity's wifiEnabled and attemptCount fields and of
 * the shown network list. A state change sets wifiEnabled from the WifiManager state and refreshes
 * the list while connected or connecting. Scan results refresh the list and, while scanning is on,
 * start a WifiRescanTask thread that requests the next scan.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

class WifiStateReceiver extends BroadcastReceiver {
    final WifiConnectionActivity activity;

    WifiStateReceiver(WifiConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Checked first so that neither branch calls a null WifiManager; in that case the
        // broadcast is only logged.
        if (this.activity.wifiManager == null) {
            WifiConnectionActivity.logger.warn("WifiConnectionActivity", "initWifiBroadcastReceiver: no wifi manager, ignoring " + action);
        } else if (action.equals("android.net.wifi.STATE_CHANGE")) {
            NetworkInfo networkInfo;
            WifiConnectionActivity.logger.debug("WifiConnectionActivity", "broadcast receiver: got NETWORK_STATE_CHANGED_ACTION");
            // Reset here and set again only for ENABLED or ENABLING, so DISABLING, DISABLED and
            // UNKNOWN all leave wifiEnabled false.
            this.activity.wifiEnabled = false;
            int state = this.activity.wifiManager.getWifiState();
            if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING) {
                this.activity.wifiEnabled = true;
                WifiConnectionActivity.logger.debug("WifiConnectionActivity", "broadcast receiver: wifi is available, state: " + (state == WifiManager.WIFI_STATE_ENABLED ? "ENABLED" : "ENABLING"));
            }
            // Without the networkInfo extra, nothing is done beyond the wifiEnabled update.
            if (intent.hasExtra("networkInfo")) {
                networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                WifiConnectionActivity.logger.debug("WifiConnectionActivity", "broadcast receiver: extra info=" + networkInfo.getExtraInfo());
                WifiConnectionActivity.logger.debug("WifiConnectionActivity", "broadcast receiver: connected?" + networkInfo.isConnected());
                WifiConnectionActivity.logger.debug("WifiConnectionActivity", "broadcast receiver: state=" + networkInfo.getState());
                if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    WifiConnectionActivity.logger.debug("WifiConnectionActivity", "broadcast receiver: show wifi list. should show connected network");
                    this.activity.showWifiList();
                    return;
                } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTING)) {
                    this.activity.showWifiList();
                    WifiConnectionActivity wifiConnectionActivity = this.activity;
                    wifiConnectionActivity.attemptCount++;
                    WifiConnectionActivity.logger.debug("WifiConnectionActivity", "broadcast receiver: mConnectionAttempts=" + this.activity.attemptCount);
                    return;
                } else {
                    return;
                }
            }
        } else if (action.equals("android.net.wifi.SCAN_RESULTS")) {
            // Scan results are taken to mean Wi-Fi is on, so wifiEnabled is set to true without
            // checking the WifiManager state.
            WifiConnectionActivity.logger.debug("WifiConnectionActivity", "broadcast receiver: got SCAN_RESULTS_AVAILABLE_ACTION mContinueScanning? " + (this.activity.scanning ? "YES" : "NO"));
            this.activity.wifiEnabled = true;
            this.activity.showWifiList();
            if (this.activity.scanning) {
                // The rescan runs on a new thread because WifiRescanTask sleeps before calling
                // startScan. The cycle stops once scanning becomes false.
                new Thread(new WifiRescanTask(this)).start();
            }
        }
    }
}
