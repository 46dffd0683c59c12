/*
 * Listens to Wi-Fi broadcasts for the hotspot details screen and updates the activity's shared
 * state. A network state change recomputes wifiEnabled from WifiManager's current state, and it
 * refreshes the network list once the network is connected. Scan results mark Wi-Fi as enabled and
 * refresh the list. While wifiScanning is set, they also start a ScanRetryRunnable on a new
 * thread, so each accepted scan brings another result and scanning repeats until the flag is
 * cleared.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

class WifiStateReceiver2 extends BroadcastReceiver {

  /**
   * reference to activity
   */
  final HotspotDetailsActivity activity;

  /**
   * constructor
   * @param activity reference to activity
   */
  WifiStateReceiver2(HotspotDetailsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Without a WifiManager neither branch can read the Wi-Fi state or request a rescan, so the
    // broadcast is dropped.
    if (activity.wifiManager == null) {
      HotspotDetailsActivity.logger.warn("HotspotDetailsActivity", "initWifiBroadcastReceiver.onReceive: no wifi manager, ignoring action");
      return;
    }
    String action = intent.getAction();
    if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
      HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "initWifiBroadcastReceiver.onReceive: got NETWORK_STATE_CHANGED_ACTION");
      // Cleared first, so any state other than ENABLED or ENABLING, such as DISABLED or UNKNOWN,
      // leaves it false.
      activity.wifiEnabled = false;
      int wifiState = activity.wifiManager.getWifiState();
      if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
        activity.wifiEnabled = true;
        HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "initWifiBroadcastReceiver.onReceive: wifi is available, state: " + (wifiState == WifiManager.WIFI_STATE_ENABLED ? "ENABLED" : "ENABLING"));
      }
      if (intent.hasExtra(WifiManager.EXTRA_NETWORK_INFO)) {

        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        // Only CONNECTED refreshes the list; CONNECTING is just logged and other states are
        // ignored.
        if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
          HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "initWifiBroadcastReceiver.onReceive: show wifi list. should show connected network");
          activity.showWifiNetworks();
        } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTING)) {
          HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "initWifiBroadcastReceiver.onReceive: show wifi list. network is connecting");
        }
      }
    } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
      HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "initWifiBroadcastReceiver.onReceive: got SCAN_RESULTS_AVAILABLE_ACTION mContinueScanning? " + (activity.wifiScanning ? "YES" : "NO"));
      activity.wifiEnabled = true;
      activity.showWifiNetworks();

      // The retry runs on its own thread because it waits before scanning.
      if (activity.wifiScanning) {
        final Runnable r = new ScanRetryRunnable(this);
        new Thread(r).start();
      }
    }
  }
}
