/*
 * Runnable that starts another attempt to join the box network through connectToBoxNetwork.
 */
package com.zenlerio.jio.switchapp.ui;

class HotspotRetryTask implements Runnable {
    final HotspotDetailsActivity activity;

    HotspotRetryTask(HotspotDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.connectToBoxNetwork();
    }
}
