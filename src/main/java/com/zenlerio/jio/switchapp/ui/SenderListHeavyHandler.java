/*
 * Runs UI work for SenderListHeavyClassesActivity on the handler's thread. One message swaps the
 * current fragment into R.id.fragment_container. Two others show or hide the please-wait screen
 * with a timestamp taken from the message. The activity is held weakly, so messages that arrive
 * after it has gone are dropped.
 */
package com.zenlerio.jio.switchapp.ui;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenlerio.jio.switchapp.R;

import java.lang.ref.WeakReference;

class SenderListHeavyHandler extends Handler {

	/**
	 * A weak reference lets the activity be collected while messages are still queued.
	 */
	private final WeakReference<SenderListHeavyClassesActivity> activityRef;

	public SenderListHeavyHandler(final SenderListHeavyClassesActivity activity) {
		activityRef = new WeakReference<SenderListHeavyClassesActivity>(activity);
	}

	@Override
	public void handleMessage(final Message msg) {
		final SenderListHeavyClassesActivity activity = activityRef.get();
		if (activity != null) {
			final FragmentManager fragmentManager = activity.getSupportFragmentManager();
			final Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
			switch (msg.what) {
			case 1:
				SenderListHeavyClassesActivity.log.info("SenderListHeavyClassesActivity", "mHandler.handleMessage: MSG_POST_UPDATE_FRAGMENT");
				final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// An empty container always gets the current fragment; an existing one is replaced
				// only while the activity is visible, otherwise the swap is logged and skipped.
				if (fragment == null) {
					SenderListHeavyClassesActivity.log.debug("SenderListHeavyClassesActivity", "mHandler.handleMessage: add new fragment");
					fragmentTransaction.add(R.id.fragment_container, activity.getCurrentFragment());
					fragmentTransaction.addToBackStack(null);
					// commitAllowingStateLoss does not throw after state has been saved; the
					// change may be lost on restore.
					fragmentTransaction.commitAllowingStateLoss();
				} else if (activity.isVisible) {
					SenderListHeavyClassesActivity.log.debug("SenderListHeavyClassesActivity", "mHandler.handleMessage: update the fragment");
					fragmentTransaction.replace(R.id.fragment_container, activity.getCurrentFragment());
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commitAllowingStateLoss();
				} else {
					SenderListHeavyClassesActivity.log.debug("SenderListHeavyClassesActivity", "mHandler.handleMessage: activity is not visible");
				}
				break;
			case 2:
				// msg.obj must be a non-null Long: null throws NullPointerException when unboxed,
				// and another type throws ClassCastException.
				final long startTime = (Long) msg.obj;
				SenderListHeavyClassesActivity.log.debug("SenderListHeavyClassesActivity", "mHandler.handleMessage MSG_START_PLEASE_WAIT " +
						startTime);
				// true shows the please-wait screen; the stop case passes false with its own time.
				activity.showPleaseWaitScreen(true, startTime);
				break;
			case 3:
				final long stopTime = (Long) msg.obj;
				SenderListHeavyClassesActivity.log.debug("SenderListHeavyClassesActivity", "mHandler.handleMessage MSG_POST_STOP_PLEASE_WAIT " +
						stopTime);
				activity.showPleaseWaitScreen(false, stopTime);
				break;
			default:
				break;
			}
		}
	}

}
