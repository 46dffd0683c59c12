/*
 * Handles a Wi-Fi network picked on the hotspot details screen. It sets the status label to the
 * enabling text. A saved network that is neither a hotspot nor connected is enabled through
 * WifiManager. A hotspot or an already connected network instead hides the progress indicator and
 * shows and enables the continue button.
 */
package com.zenlerio.jio.switchapp.ui;

import android.view.View;
import android.widget.TextView;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.WifiNetwork;

class NetworkSelectRunnable implements Runnable {

  /**
   * reference to activity
   */
  final HotspotDetailsActivity activity;
  final WifiNetwork network;

  /**
   * constructor
   * @param activity reference to activity
   * @param network wifi network
   */
  NetworkSelectRunnable(HotspotDetailsActivity activity, WifiNetwork network) {
    this.activity = activity;
    this.network = network;
  }

  @Override
  public void run() {
    final TextView label = (TextView)activity.findViewById(R.id.list_status);
    label.setText(R.string.list_enabling);
    // Passing true asks to connect to this network alone; the returned flag only says whether the
    // request was accepted, and it is just logged.
    if (!network.isHotspot() && !network.isConnected()) {
      final boolean ok = activity.wifiManager.enableNetwork(network.getId(), true);
      HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "onNetworkSelected(" + network.getSsid() + ")" + " enable requested? " + ok);
    } else {
      activity.findViewById(R.id.list_progress).setVisibility(View.INVISIBLE);
      HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "onNetworkSelected: " + network.getSsid() + " user selected a " + (network.isHotspot() ? "device hotspot" : "connected network") + " - enable continue");
      activity.continueButton.setVisibility(View.VISIBLE);
      activity.continueButton.setEnabled(true);
    }
  }
}
