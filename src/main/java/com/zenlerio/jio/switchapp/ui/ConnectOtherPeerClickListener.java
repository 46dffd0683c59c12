/*
 * Click handler for any other peer: it sets peerType to 3, drops the hotspot network and, for
 * transferType 0, stops the app monitor. It then starts the older pairing flow rather than the
 * hotspot details screen, and tracks the event.
 */
package com.zenlerio.jio.switchapp.ui;

import android.view.View;

class ConnectOtherPeerClickListener implements View.OnClickListener {
    final StartPeerActivity activity;
    final String[] networks;

    ConnectOtherPeerClickListener(StartPeerActivity activity, String[] networks) {
        this.activity = activity;
        this.networks = networks;
    }

    @Override
    public void onClick(View view) {
        this.activity.peerType = 3;
        this.activity.disconnectHotspotNetwork();
        if (this.activity.transferType == 0) {
            StartPeerActivity.stopAppMonitorService();
        }
        this.activity.startOldPairingFlow();
        StartPeerActivity.adManager.trackEvent(this.networks, this.activity.getApplicationContext());
    }
}
