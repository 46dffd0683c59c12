/*
 * Handles a hotspot state change by calling initScreen and then handleHotspotChange on the
 * activity, in that order. The enabled flag it carries is only printed in the log lines and is not
 * passed on.
 */
package com.zenlerio.jio.switchapp.ui;

class HotspotEnabledTask implements Runnable {
    final HotspotDetailsActivity activity;
    final boolean enabled;

    HotspotEnabledTask(HotspotDetailsActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "onHotspotEnabled(" + this.enabled + ") initScreen");
        this.activity.initScreen();
        HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "onHotspotEnabled(" + this.enabled + ") handleHotspotConnectionChange");
        this.activity.handleHotspotChange();
    }
}
