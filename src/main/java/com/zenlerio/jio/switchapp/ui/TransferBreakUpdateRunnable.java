/*
 * Shows the transfer-break dialog on the activity unless one is already attached under its tag.
 * The visible and resumed state of an existing dialog are only logged.
 */
package com.zenlerio.jio.switchapp.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zenlerio.jio.switchapp.ui.transfer.TransferBreakDialogFragment;

class TransferBreakUpdateRunnable implements Runnable {
	final JioBaseActivity activity;

	TransferBreakUpdateRunnable(JioBaseActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public void run() {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment tbdf = fm.findFragmentByTag("TransferBreakDialogFragment");
        JioBaseActivity.log.debug(activity.logTag, "JioBaseActivity.updateUIForTransferBreak: tbdf="+tbdf+", tbdf is visible? "+(tbdf==null?"-":tbdf.isVisible())+", tbdf is resumed? "+(tbdf==null?"-":tbdf.isResumed()));
        // Only a missing fragment leads to a new dialog. An attached but hidden one is left as it
        // is, so the dialog is never added twice.
        if (tbdf == null) {
            try {
                TransferBreakDialogFragment newFragment = new TransferBreakDialogFragment();
                newFragment.show(activity.getSupportFragmentManager(), "TransferBreakDialogFragment");
            } catch (Exception e) {
                JioBaseActivity.log.warn(activity.logTag, "updateUIForTransferBreak: "+e.toString());
            }
        }
    }
}
