/*
 * Runs on its own thread, started by WifiStateReceiver after each scan result while scanning is
 * on, and reaches the activity through that receiver.
 */
package com.zenlerio.jio.switchapp.ui;

class WifiRescanTask implements Runnable {
    final WifiStateReceiver receiver;

    WifiRescanTask(WifiStateReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        // Waits a moment before asking for another scan while scanning is still wanted.
        this.receiver.activity.sleepQuietly(3000L);
        WifiConnectionActivity.logger.debug("WifiConnectionActivity", "broadcast receiver: scan again? " + this.receiver.activity.scanning);
        if (this.receiver.activity.scanning) {
            WifiConnectionActivity.logger.debug("WifiConnectionActivity", "broadcast receiver: scan requested? " + this.receiver.activity.wifiManager.startScan());
        }
    }
}
