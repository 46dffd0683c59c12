/*
 * Calls the activity's sleepQuietly with 3000, then asks its WifiManager for a new Wi-Fi scan and
 * logs whether the request was accepted.
 */
package com.zenlerio.jio.switchapp.ui;

class ScanRetryRunnable  implements Runnable {

  /**
   * reference to broadcast receiver
   */
  final WifiStateReceiver2 receiver;

  /**
   * constructor
   * @param receiver reference to broadcast receiver
   */
  ScanRetryRunnable(WifiStateReceiver2 receiver) {
    this.receiver = receiver;
  }

  @Override
  public void run() {
    // WifiStateReceiver2 starts this on a new Thread, so this delay runs outside onReceive.
    receiver.activity.sleepQuietly(3000);
    HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "broadcast receiver: scan again");
    boolean ok = receiver.activity.wifiManager.startScan();
    HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "broadcast receiver: scan requested? " + ok);
  }
}
