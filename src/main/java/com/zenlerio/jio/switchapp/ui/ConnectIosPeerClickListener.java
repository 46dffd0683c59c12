/*
 * Click handler for an iOS peer: it sets peerType to 2, drops the hotspot network, stops the app
 * monitor for transferType 0, then opens the hotspot details screen and tracks the event.
 */
package com.zenlerio.jio.switchapp.ui;

import android.view.View;

class ConnectIosPeerClickListener implements View.OnClickListener {
    final StartPeerActivity activity;
    final String[] networks;

    ConnectIosPeerClickListener(StartPeerActivity activity, String[] networks) {
        this.activity = activity;
        this.networks = networks;
    }

    @Override
    public void onClick(View view) {
        StartPeerActivity.logger.debug("StartPeerActivity", "mConnectToIOSPeerButton.onClick()");
        this.activity.peerType = 2;
        this.activity.disconnectHotspotNetwork();
        // Other transfer types keep the monitor running.
        if (this.activity.transferType == 0) {
            StartPeerActivity.stopAppMonitorService();
        }
        this.activity.showHotspotDetailsScreen();
        StartPeerActivity.adManager.trackEvent(this.networks, this.activity.getApplicationContext());
    }
}
