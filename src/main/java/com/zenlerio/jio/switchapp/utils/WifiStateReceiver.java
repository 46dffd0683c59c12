/*
 * Broadcast handler registered by the controller for one target SSID, on both network state
 * changes and finished scans. When Wi-Fi is enabled or enabling, it starts a scan and records
 * when. When results arrive, it looks for the target or any box-pattern SSID: if one is found it
 * runs cleanup and connects, otherwise it rescans after a second until 30 seconds have passed
 * since the scan started. At that point it reports false to the listener and runs cleanup.
 */
package com.zenlerio.jio.switchapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Iterator;
import java.util.List;

class WifiStateReceiver extends BroadcastReceiver
{
    private static final String TAG = "BoxNetworkController";

    final BoxNetworkController controller;
    final String  targetSsid;

    WifiStateReceiver(BoxNetworkController boxnetwork, String s)
    {
        super();
        controller = boxnetwork;
        targetSsid = s;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Only the two registered actions are handled; any other action falls through without
        // effect.
        if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        {
            int state = controller.mWifiManager.getWifiState();
            BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("mWifiBroadcastReceiver.onReceive: broadcast receiver: got NETWORK_STATE_CHANGED_ACTION ").append("state=").append(state).toString());
            // ENABLING counts as available, so a scan is requested while Wi-Fi is still coming up;
            // every such broadcast resets mScanStartTime and so restarts the 30-second window.
            if(state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING)
            {
                controller.mScanStartTime = System.currentTimeMillis();
                controller.mWifiManager.startScan();
                controller.mWifiEnabled = true;
                BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("mWifiBroadcastReceiver.onReceive: broadcast receiver: wifi is available, state=").append(state == WifiManager.WIFI_STATE_ENABLED ? "ENABLED" : "ENABLING").append(", scanning started").toString());
            } else
            {
                // Any other Wi-Fi state just marks Wi-Fi as off; no scan is started and the
                // listener is not told.
                controller.mWifiEnabled = false;
            }
        } else
        if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        {
            BoxNetworkController.logger.debug(TAG, "mWifiBroadcastReceiver.onReceive: broadcast receiver: got SCAN_RESULTS_AVAILABLE_ACTION");
            // Refreshed from the Wi-Fi service because scan results can arrive after Wi-Fi state
            // has changed since the last state broadcast.
            controller.mWifiEnabled = controller.mWifiManager.isWifiEnabled();
            BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("mWifiBroadcastReceiver.onReceive: broadcast receiver: got SCAN_RESULTS_AVAILABLE_ACTION mWifiEnabled? ").append(controller.mWifiEnabled).toString());
            List<ScanResult> scanResultList = controller.mWifiManager.getScanResults();
            boolean found = false;
            Iterator<ScanResult> iterator = scanResultList.iterator();
            while (iterator.hasNext()) {
                ScanResult result = iterator.next();
                // An SSID equal to the target, or one fitting the box pattern, counts as found and
                // ends the search; connectToNetwork is then given targetSsid, not the SSID of the
                // matching result.
                if (BoxNetworkController.matchesSsid(result.SSID, targetSsid)) {
                    found = true;
                    break;
                }
            }
            BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("mWifiBroadcastReceiver.onReceive: broadcast receiver: have we got the network we want (").append(targetSsid).append(") ? ").append(found ? "YES" : "NO").toString());
            if(found)
            {
                // cleanup runs first and unregisters this receiver, so later scan broadcasts
                // cannot start a second connection attempt; it also interrupts any poller and
                // releases the Wi-Fi lock.
                controller.cleanup();
                controller.connectToNetwork(targetSsid);
            } else
            {
                // Measured from the last scan start set by a state broadcast; the rescans started
                // by ScanRestartRunnable do not reset it, so for example results at 31.2 seconds
                // take the timeout branch.
                float elapsed = (float)(System.currentTimeMillis() - controller.mScanStartTime) / 1000F;
                BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("mWifiBroadcastReceiver.onReceive: elapsedScanTime=").append(elapsed).append(", SCAN_TIMEOUT=30").toString());
                if(elapsed < 30F)
                {
                    (new Thread(new ScanRestartRunnable(this))).start();
                } else
                {
                    // The flag is cleared before the listener is signalled, so the listener sees
                    // false; cleanup then unregisters this receiver so no further rescans start.
                    controller.mBoxWifiConnected = false;
                    controller.signalListener();
                    controller.cleanup();
                    BoxNetworkController.logger.warn(TAG, (new StringBuilder()).append("mWifiBroadcastReceiver.onReceive: TIMEOUT after ").append(elapsed).append("sec, scanning will stop").toString());
                }
            }
        }
    }

}
