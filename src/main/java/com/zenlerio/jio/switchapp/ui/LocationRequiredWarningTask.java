package com.zenlerio.jio.switchapp.ui;

import android.os.Bundle;

import com.zenlerio.jio.switchapp.ui.transfer.AlertDialogFragment;

/**
 * Runnable that builds and shows the location warning. The bundle and fragment manager are
 * captured at construction.
 */
class LocationRequiredWarningTask implements Runnable {
    final android.support.v4.app.FragmentManager fragmentManager;
    final StartActivity activity;
    final Bundle bundle;

    LocationRequiredWarningTask(StartActivity activity, Bundle bundle, android.support.v4.app.FragmentManager fragmentManager) {
        this.activity = activity;
        this.bundle = bundle;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void run() {
        // A warning posted by onActivityResult and another by the following onResume both run
        // here; only the first is shown.
        if (this.fragmentManager.findFragmentByTag("LocationRequired") != null) {
            return;
        }
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(this.bundle);
        // The tag "LocationRequired" identifies this dialog instance in the fragment manager;
        // showNow adds it at once, so the check above sees it.
        fragment.showNow(this.fragmentManager, "LocationRequired");
        fragment.setCancelable(false);
        StartActivity.logger.debug("StartActivity", "showLocationRequiredWarning");
    }
}
