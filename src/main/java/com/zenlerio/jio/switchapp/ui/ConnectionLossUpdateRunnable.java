/*
 * Shows the connection-loss dialog on the activity at most once. run looks the dialog up by its
 * tag and creates and shows a new one only when none is attached. If showing throws, the failure
 * is logged and a boolean preference is set to true, so the loss is still recorded.
 */
package com.zenlerio.jio.switchapp.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.ui.transfer.ConnectionLossDialogFragment;

class ConnectionLossUpdateRunnable implements Runnable {
    final JioBaseActivity activity;

    ConnectionLossUpdateRunnable(JioBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment tbdf = fm.findFragmentByTag("ConnectionLossDialogFragment");
        JioBaseActivity.log.debug(activity.logTag, "JioBaseActivity.updateUIForConnectionLoss: tbdf=" + tbdf + ", tbdf is visible? " + (tbdf == null ? "-" : tbdf.isVisible()) + ", tbdf is resumed? " + (tbdf == null ? "-" : tbdf.isResumed()));
        // The tag lookup is the duplicate guard, so repeated loss events never stack a second
        // dialog. show below uses the same tag; changing one without the other removes the guard.
        if (tbdf == null) {
            try {
                ConnectionLossDialogFragment newFragment = new ConnectionLossDialogFragment();
                newFragment.show(activity.getSupportFragmentManager(), "ConnectionLossDialogFragment");
            } catch (Exception e) {
                JioBaseActivity.log.warn(activity.logTag, "JioBaseActivity.updateUIForConnectionLoss: " + e.toString());
                JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.error.connection_loss", true);
            }
        }
    }

}
