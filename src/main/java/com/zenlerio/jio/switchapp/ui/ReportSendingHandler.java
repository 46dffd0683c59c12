/*
 * Maps connection-status messages to screen states of ReportSendingActivity. Each message first
 * checks that the container holds a ReportSendingFragment and is ignored otherwise. It then either
 * records a result state and rebuilds the exit screen, or resets to the processing state.
 */
package com.zenlerio.jio.switchapp.ui;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.ReportSendingFragment;

import java.lang.ref.WeakReference;

class ReportSendingHandler extends Handler {

	private final WeakReference<ReportSendingActivity> activityRef;

	public ReportSendingHandler(final ReportSendingActivity activity) {
		activityRef = new WeakReference<ReportSendingActivity>(activity);
	}

	@Override
	public void handleMessage(final Message msg) {
		final ReportSendingActivity activity = activityRef.get();
		if (activity != null) {
			final FragmentManager fragmentManager = activity.getSupportFragmentManager();
			final Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
			// Messages are dropped entirely while another fragment, or none, fills the container.
			if (fragment != null && fragment instanceof ReportSendingFragment) {
				switch (msg.what) {
				// what 1 and 2 set screenState to 1 or 2 and rebuild the exit fragment; any other
				// value resets screenState to 0 and shows the connecting view.
				case 1:
					ReportSendingActivity.logger.debug("ReportSendingActivity", "show connected");
					activity.screenState = 1;
					activity.initExitFragment();
					break;
				case 2:
					ReportSendingActivity.logger.debug("ReportSendingActivity", "show connection failed");
					activity.screenState = 2;
					activity.initExitFragment();
					break;
				default:
					ReportSendingActivity.logger.debug("ReportSendingActivity", "show processing");
					activity.screenState = 0;
					final ReportSendingFragment rsf = (ReportSendingFragment) fragment;
					rsf.showConnecting();
					break;
				}
			}
		}
	}

}
