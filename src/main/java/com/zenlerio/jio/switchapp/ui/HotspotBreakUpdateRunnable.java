/*
 * Shows the hotspot failure dialog once, with the bundle given at construction as its arguments.
 * If a dialog is already attached under the same tag, run does nothing.
 */
package com.zenlerio.jio.switchapp.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zenlerio.jio.switchapp.ui.transfer.HotspotFailureDialog;

class HotspotBreakUpdateRunnable implements Runnable {
    final JioBaseActivity activity;
    final Bundle hotspotArgs;

    HotspotBreakUpdateRunnable(JioBaseActivity activity, Bundle args) {
        this.activity = activity;
        this.hotspotArgs = args;
    }

    @Override
    public void run() {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment tbdf = fm.findFragmentByTag("HotspotFailureDialogFragment");
        JioBaseActivity.log.debug(activity.logTag, "JioBaseActivity.updateUIForHotspotBreak: hotspot fragment exists already? " + tbdf);
        if (tbdf == null) {
            try {
                final HotspotFailureDialog newFragment = new HotspotFailureDialog();
                // Fragment.setArguments is not allowed once the fragment's state is saved, so the
                // arguments are attached before show adds it.
                newFragment.setArguments(hotspotArgs);
                newFragment.show(activity.getSupportFragmentManager(), "HotspotFailureDialogFragment");
            } catch (IllegalStateException e) {
                JioBaseActivity.log.warn(activity.logTag, "JioBaseActivity.updateUIForHotspotBreak: " + e.toString());
            }
        }
    }

}
