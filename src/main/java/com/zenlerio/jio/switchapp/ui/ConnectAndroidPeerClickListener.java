/*
 * Click handler that marks the peer as Android (peerType 1) and releases connection state left by
 * the current transfer mode. It then shows the hotspot details screen and records a tracking event
 * using the networks array given at construction.
 */
package com.zenlerio.jio.switchapp.ui;

import android.view.View;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

class ConnectAndroidPeerClickListener implements View.OnClickListener {
    final StartPeerActivity activity;
    final String[] networks;

    ConnectAndroidPeerClickListener(StartPeerActivity activity, String[] networks) {
        this.activity = activity;
        this.networks = networks;
    }

    @Override
    public void onClick(View view) {
        this.activity.peerType = 1;
        // transferType 1 disconnects only an active hosting session; any other type drops the
        // hotspot network and stops the monitor, transfer log and connectivity services.
        if (this.activity.transferType == 1) {
            if (this.activity.isHosting()) {
                JioReplicationClient.getInstance().disconnectFromDevice(null);
            }
        } else {
            this.activity.disconnectHotspotNetwork();
            StartPeerActivity.stopAppMonitorService();
            JioSwitchApplication.stopTransferLogService();
            JioSwitchApplication.disableConnectivityReceiver();
        }
        StartPeerActivity.logger.debug("StartPeerActivity", "mConnectToAndroidPeerButton.onClick");
        this.activity.showHotspotDetailsScreen();
        StartPeerActivity.adManager.trackEvent(this.networks, this.activity.getApplicationContext());
    }
}
