/*
 * Callback for a hotspot connection attempt made from the picture matching screen. On a true
 * status it starts the replication service and takes the application wifi lock. Then, if a valid
 * peer is known and no connection is underway, it connects to that peer. A false status and
 * onFailure both end in the pairing failure dialog.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.utils.ConnectionListener;

class HotspotConnectionListener
  implements ConnectionListener
{
  final PictureMatchingActivity activity;
  
  HotspotConnectionListener(PictureMatchingActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onConnected(boolean status)
  {
    if (status)
    {
      PictureMatchingActivity.logger.info("PictureMatchingActivity", "pictureSelected: HotspotNetworkController.onConnected: is replication service running? ");
      activity.startReplicationService();
      JioSwitchApplication.acquireWifiLock();
      PictureMatchingActivity.logger.debug("PictureMatchingActivity", "pictureSelected: HotspotNetworkController.onConnected: we are now connected to wifi hotspot " + activity.ssid);
      // getValidPeer can return null when no peer has been advertised for this network yet. In
      // that case nothing connects here, and the warning below records that the code must wait for
      // one.
      JioPeerDevice peer = activity.getValidPeer();
      if (peer != null)
      {
        PictureMatchingActivity.logger.debug("PictureMatchingActivity", "pictureSelected: HotspotNetworkController.onConnected: mConnectingToDevice? " + activity.connecting);
        // The connecting flag stops a second connectToDevice call while one is already in
        // progress.
        if (!activity.connecting) {
          activity.connectToDevice(peer);
        }
      }
      else
      {
        PictureMatchingActivity.logger.warn("PictureMatchingActivity", "pictureSelected: HotspotNetworkController.onConnected: THERE ARE NO VALID PEERS FOR THIS NETWORK - NEED TO WAIT FOR ONE TO BE ADVERTISED");
      }
    }
    else
    {
      PictureMatchingActivity.logger.warn("PictureMatchingActivity", "pictureSelected: HotspotNetworkController.onConnected: pictureSelected FAILED");
      activity.showPairingFailureDialog();
    }
  }
  
  @Override
  public void onFailure(String reason)
  {
    // The reason string is neither logged nor shown, so both failure paths look the same to the
    // user.
    PictureMatchingActivity.logger.warn("PictureMatchingActivity", "pictureSelected: HotspotNetworkController.onError: pictureSelected FAILED - problem with connection");
    activity.showPairingFailureDialog();
  }
}
