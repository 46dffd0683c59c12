/*
 * Handles the box network's availability report. The Wi-Fi AP receiver is unregistered and the
 * please-wait indicator removed first, and only then does the flow branch on availability.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.utils.BoxNetworkListener;

class BoxConnectionCallback implements BoxNetworkListener {
    final HotspotDetailsActivity activity;

    BoxConnectionCallback(HotspotDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNetworkStatusChanged(boolean isAvailable) {
        this.activity.unregisterWifiApReceiver();
        long requestId = System.currentTimeMillis();
        HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "connectToBoxNetwork: remove please wait " + requestId);
        this.activity.turnOffPleaseWait(requestId);
        HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "connectToBoxNetwork: [" + requestId + "] connected? " + (isAvailable ? "YES" : "NO"));
        // When the network is available, replication starts and the nearby-devices screen opens;
        // otherwise the Wi-Fi selection screen is shown instead.
        if (isAvailable) {
            this.activity.startReplicationService();
            this.activity.showNearByDevicesActivity();
            return;
        }
        this.activity.gotoWifiSelectionScreen();
    }
}
