/*
 * Handles the Continue button on the hotspot details screen, reaching the activity through the
 * initializer that created it. After tracking the event and turning scanning off, it chooses
 * picture matching, a connection request to the target device, or the nearby-devices list, based
 * on transferType, hotspotEnabled, targetDevice and selectedNetwork. loadData runs before each
 * path that moves to another screen.
 */
package com.zenlerio.jio.switchapp.ui;

import android.view.View;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.switchapp.R;

class ContinueButtonClickListener implements View.OnClickListener {
    final ContinueButtonInitializer parent;

    ContinueButtonClickListener(ContinueButtonInitializer parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        HotspotDetailsActivity.analyticsHelper.trackEvent(this.parent.activity.getResources().getStringArray(R.array.srs_receiver_check), this.parent.activity.getApplicationContext());
        // Cleared before any branch, so every path leaves with scanning off.
        this.parent.activity.wifiScanning = false;
        HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "mContinueButton.onClick");
        HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "mContinueButton.onClick: mTransferType=" + this.parent.activity.transferType);
        // For transferType 1, an enabled hotspot leads to picture matching; with the hotspot off,
        // replication starts and the user picks a nearby device.
        if (this.parent.activity.transferType == 1) {
            this.parent.activity.loadData();
            HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "mContinueButton.onClick: mHotspotEnabled? " + this.parent.activity.hotspotEnabled);
            if (this.parent.activity.hotspotEnabled) {
                this.parent.activity.showPictureMatchingActivity();
            } else {
                this.parent.activity.startReplicationService();
                HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "mContinueButton.onClick: select a device now");
                this.parent.activity.showNearByDevicesActivity();
            }
        } else {
            HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "mContinueButton.onClick: mAllJoynPeerDevice=" + this.parent.activity.targetDevice + ", mSelectedNetwork=" + this.parent.activity.selectedNetwork);
            // Other types: proceed only if a target device exists or the selected network is
            // connected or a device hotspot (joined with the picture password on the next screen).
            if (this.parent.activity.targetDevice != null || (this.parent.activity.selectedNetwork != null && (this.parent.activity.selectedNetwork.isConnected() || this.parent.activity.selectedNetwork.isHotspot()))) {
                // A target device that is not yet connected is only asked to connect, and the
                // screen stays put. No target, or a connected one, goes to picture matching; for
                // example, a null targetDevice with a connected selectedNetwork reaches picture
                // matching.
                if (this.parent.activity.targetDevice == null || this.parent.activity.targetDevice.isConnected()) {
                    this.parent.activity.loadData();
                    HotspotDetailsActivity.logger.info("HotspotDetailsActivity", "mContinueButton.onClick show picture matching");
                    this.parent.activity.showPictureMatchingActivity();
                } else {
                    HotspotDetailsActivity.logger.warn("HotspotDetailsActivity", "mContinueButton.onClick: connect to group " + this.parent.activity.targetDevice.getDisplayName());
                    JioReplicationClient.getInstance().connectWithDevice(this.parent.activity.targetDevice);
                }
            } else {
                // With neither a target device nor a usable network, the flow falls back to the
                // same nearby-device selection as transferType 1 with the hotspot off.
                this.parent.activity.loadData();
                this.parent.activity.startReplicationService();
                HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "mContinueButton.onClick: select a device now");
                this.parent.activity.showNearByDevicesActivity();
            }
        }
    }
}
