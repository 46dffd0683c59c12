/*
 * Runnable that asks the hotspot details activity to redraw its signal icon when run.
 */
package com.zenlerio.jio.switchapp.ui;

class HotspotRefreshTask implements Runnable {
    final HotspotDetailsActivity activity;


    HotspotRefreshTask(HotspotDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.updateSignalIcon();
    }
}
