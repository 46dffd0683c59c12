/*
 * Applies transfer messages to the UI of ReceiverTransferLightClassesActivity, measuring progress
 * in items rather than bytes. The message's what value picks the action: swap in the current
 * fragment, item progress, item refresh, class completion, transfer completion, or transfer break.
 * Unlike the heavy receiver handler, progress comes in arg1. The fragment may also be replaced
 * while please-wait is showing. A completion message always reaches the activity through
 * onTransferCompleted. Unknown what values, including 7, are ignored.
 */
package com.zenlerio.jio.switchapp.ui;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassTransferFragment;
import com.zenlerio.jio.switchapp.ui.transfer.TransferBreakDialogFragment;

import java.lang.ref.WeakReference;

class ReceiverTransferLightHandler extends Handler {

	/**
	 * Held weakly so pending messages do not keep the activity alive; messages that arrive after
	 * it has been collected are dropped.
	 */
	private final WeakReference<ReceiverTransferLightClassesActivity> activityRef;

	public ReceiverTransferLightHandler(final ReceiverTransferLightClassesActivity activity) {
		activityRef = new WeakReference<ReceiverTransferLightClassesActivity>(activity);
	}

	@Override
	public void handleMessage(final Message msg) {
		final ReceiverTransferLightClassesActivity activity = activityRef.get();
		if (activity != null) {
			final FragmentManager fragmentManager = activity.getSupportFragmentManager();
			final Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
			switch (msg.what) {
			case 1:
				ReceiverTransferLightClassesActivity.logger.debug("ReceiverTransferLightClassesActivity",
						"mHandler.handleMessage: MSG_POST_UPDATE_FRAGMENT");
				final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// An empty container always gets the current fragment. An existing fragment is
				// replaced while the activity is visible or please-wait is showing; otherwise the
				// swap is skipped.
				if (fragment == null) {
					ReceiverTransferLightClassesActivity.logger.debug("ReceiverTransferLightClassesActivity",
							"mHandler.handleMessage: add new fragment");
					fragmentTransaction.add(R.id.fragment_container, activity.getCurrentFragment());
					fragmentTransaction.addToBackStack(null);
					// commitAllowingStateLoss avoids an exception after state has been saved, at
					// the risk of losing the change on restore.
					fragmentTransaction.commitAllowingStateLoss();
				} else if (activity.isVisible || activity.pleaseWaitShowing) {
					ReceiverTransferLightClassesActivity.logger.debug("ReceiverTransferLightClassesActivity",
							"mHandler.handleMessage: update the fragment");
					fragmentTransaction.replace(R.id.fragment_container, activity.getCurrentFragment());
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commitAllowingStateLoss();
				} else {
					ReceiverTransferLightClassesActivity.logger.debug("ReceiverTransferLightClassesActivity",
							"mHandler.handleMessage: activity not visible");
				}
				break;
			case 2:
				// arg1 is the number of items transferred so far, measured against
				// totalItemsToTransfer.
				final int totalBytesTransferredForLog = msg.arg1;
				if (fragment != null && fragment instanceof DataClassTransferFragment &&
						(activity.isVisible || activity.pleaseWaitShowing)) {
					final DataClassTransferFragment tf = (DataClassTransferFragment) fragment;
					tf.updateProgress(totalBytesTransferredForLog, activity.totalItemsToTransfer);
				} else {
					// The int cast comes before the division, so this is integer division: 3 of 8
					// items gives 300 / 8 = 37. A zero total gives 0. The percentage goes to
					// notification id 3 whenever the fragment cannot be updated.
					int p = activity.totalItemsToTransfer == 0 ? 0 : (int) (totalBytesTransferredForLog * 100.0) /
							activity.totalItemsToTransfer;
					activity.notificationBuilder.setProgress(100, p, false);
					activity.notificationManager.notify(3,
							activity.notificationBuilder.build());
				}
				break;
			case 3:
				final int countForLog = msg.arg1;
				// As in the other cases here, the fragment is updated only when it is a
				// DataClassTransferFragment and the activity is visible or showing please-wait;
				// otherwise the update is dropped.
				if (fragment != null && fragment instanceof DataClassTransferFragment &&
						(activity.isVisible || activity.pleaseWaitShowing)) {
					final DataClassTransferFragment tf = (DataClassTransferFragment) fragment;
					tf.refreshItem(countForLog);
				}
				break;
			case 4:
				final int dataTypeForLog = msg.arg1;
				ReceiverTransferLightClassesActivity.logger.debug("ReceiverTransferLightClassesActivity",
						"mHandler.handleMessage: MSG_POST_CLASS_COMPLETE dataType=" +
						dataTypeForLog);
				if (fragment != null && fragment instanceof DataClassTransferFragment &&
						(activity.isVisible || activity.pleaseWaitShowing)) {
					final DataClassTransferFragment tf = (DataClassTransferFragment) fragment;
					tf.onClassComplete(dataTypeForLog);
				}
				break;
			case 5:
				ReceiverTransferLightClassesActivity.logger.debug("ReceiverTransferLightClassesActivity",
						"mHandler.handleMessage: MSG_POST_TRANSFER_COMPLETE");
				if (fragment != null && fragment instanceof DataClassTransferFragment &&
						(activity.isVisible || activity.pleaseWaitShowing)) {
					final DataClassTransferFragment tf = (DataClassTransferFragment) fragment;
					tf.showTransferComplete();
				}
				// This runs even when the fragment update above was skipped, so the activity
				// learns of completion while it is hidden.
				activity.onTransferCompleted();
				break;
			case 6:
				ReceiverTransferLightClassesActivity.logger.debug("ReceiverTransferLightClassesActivity",
						"mHandler.handleMessage: MSG_POST_TRANSFER_BREAK, mIsVisible? " +
								activity.isVisible);
				final Fragment tdf = activity.getSupportFragmentManager().findFragmentByTag("TransferBreakDialogFragment");
				ReceiverTransferLightClassesActivity.logger.debug("ReceiverTransferLightClassesActivity",
						"mHandler.handleMessage: tbdf=" + tdf);
				// A dialog already registered under this tag blocks a second one.
				if (tdf == null) {
					// If visible, the dialog is shown and the stored break flag removed; if not,
					// the flag is stored as true.
					if (activity.isVisible) {
						new TransferBreakDialogFragment().show(activity.getSupportFragmentManager(),
								"TransferBreakDialogFragment");
						ReceiverTransferLightClassesActivity.logger.debug("ReceiverTransferLightClassesActivity",
								"mHandler.handleMessage: show TransferBreakDialogFragment");
						JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.error.transfer_break");
					} else {
						JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.error.transfer_break", true);
					}
				}
				break;
			default:
				break;
			}
		}
	}

}
