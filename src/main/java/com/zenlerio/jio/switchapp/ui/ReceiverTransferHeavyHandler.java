/*
 * Receives transfer messages for ReceiverTransferHeavyClassesActivity and applies them to the
 * fragment in R.id.fragment_container, or to a notification when that fragment cannot take the
 * update. The message's what value picks the action: swap in the activity's current fragment, show
 * byte progress, refresh an item, finish a class, finish the transfer, report a break, or show a
 * skipped transfer. Every message reads the activity's isVisible, pleaseWaitShowing and byte
 * totals, so the activity must keep them current. Unknown what values are ignored.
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

class ReceiverTransferHeavyHandler extends Handler {

	/**
	 * Held weakly so a queued message does not keep a finished activity in memory; once the
	 * activity is collected, handleMessage does nothing.
	 */
	private final WeakReference<ReceiverTransferHeavyClassesActivity> activityRef;

	public ReceiverTransferHeavyHandler(final ReceiverTransferHeavyClassesActivity activity) {
		activityRef = new WeakReference<ReceiverTransferHeavyClassesActivity>(activity);
	}

	@Override
	public void handleMessage(final Message msg) {
		final ReceiverTransferHeavyClassesActivity activity = activityRef == null ? null :
				activityRef.get();
		if (activity != null) {
			final FragmentManager fragmentManager = activity.getSupportFragmentManager();
			// The fragment is looked up again for each message, because an earlier message may
			// have replaced it.
			final Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
			switch (msg.what) {
			case 1:
				final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// An empty container always gets the current fragment. An existing fragment is
				// replaced only while the activity is visible; otherwise the swap is only logged
				// and skipped.
				if (fragment == null) {
					fragmentTransaction.add(R.id.fragment_container, activity.getCurrentFragment());
					fragmentTransaction.addToBackStack(null);
					// commitAllowingStateLoss does not throw after the activity state has been
					// saved, but the change may be lost on restore. addToBackStack lets Back undo
					// each swap.
					fragmentTransaction.commitAllowingStateLoss();
				} else if (activity.isVisible) {
					fragmentTransaction.replace(R.id.fragment_container, activity.getCurrentFragment());
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commitAllowingStateLoss();
				} else {
					ReceiverTransferHeavyClassesActivity.LOG.debug("ReceiverTransferHeavyClassesActivity",
							"mHandler.handleMessage: activity mIsVisible? " + activity.isVisible);
				}
				break;
			case 2:
				long totalBytesTransferredForLog = 0;
				// msg.obj may carry an extra byte count as a Long, which is added to the running
				// total; null or any other type counts as 0.
				final Object obj = msg.obj;
				if (obj instanceof Long) {
					totalBytesTransferredForLog = (Long) obj;
				}
				// Example: totalBytesTransferred 4000 plus an obj of 1000, with
				// totalBytesToTransfer 10000, shows 5000 of 10000.
				final long totalBytesTransferredToDisplay = activity.totalBytesTransferred +
						totalBytesTransferredForLog;
				if (fragment != null && fragment instanceof DataClassTransferFragment &&
						(activity.isVisible || activity.pleaseWaitShowing)) {
					final DataClassTransferFragment tf = (DataClassTransferFragment) fragment;
					tf.updateProgress(totalBytesTransferredToDisplay, activity.totalBytesToTransfer);
				} else {
					// When the fragment cannot take the update, the percentage goes to
					// notification id 3: 5000 of 10000 gives 50, and a zero total gives 0 rather
					// than dividing by zero.
					int p = activity.totalBytesToTransfer == 0 ? 0 : (int) (totalBytesTransferredToDisplay * 100.0 /
							activity.totalBytesToTransfer);
					activity.notificationBuilder.setProgress(100, p, false);
					activity.notificationManager.notify(3, activity.notificationBuilder.build());
				}
				break;
			case 3:
				final int countForLog = msg.arg1;
				// Item count, class-complete, transfer-complete and refresh messages reach the
				// fragment only when it is a DataClassTransferFragment and the activity is visible
				// or pleaseWaitShowing is set. Otherwise they are dropped.
				if (fragment != null && fragment instanceof DataClassTransferFragment &&
						(activity.isVisible || activity.pleaseWaitShowing)) {
					final DataClassTransferFragment tf = (DataClassTransferFragment) fragment;
					tf.refreshItem(countForLog);
				}
				break;
			case 4:
				// arg1 holds the data type that is logged and passed to onClassComplete.
				final int dataTypeForLog = msg.arg1;
				ReceiverTransferHeavyClassesActivity.LOG.debug("ReceiverTransferHeavyClassesActivity",
						"mHandler.handleMessage: MSG_POST_CLASS_COMPLETE dataType=" +
						dataTypeForLog);
				if (fragment != null && fragment instanceof DataClassTransferFragment &&
						(activity.isVisible || activity.pleaseWaitShowing)) {
					final DataClassTransferFragment tf = (DataClassTransferFragment) fragment;
					tf.onClassComplete(dataTypeForLog);
				}
				break;
			case 5:
				ReceiverTransferHeavyClassesActivity.LOG.debug("ReceiverTransferHeavyClassesActivity",
						"mHandler.handleMessage: MSG_POST_TRANSFER_COMPLETE");
				if (fragment != null && fragment instanceof DataClassTransferFragment &&
						(activity.isVisible || activity.pleaseWaitShowing)) {
					final DataClassTransferFragment tf = (DataClassTransferFragment) fragment;
					tf.showTransferComplete();
				}
				break;
			case 6:
				ReceiverTransferHeavyClassesActivity.LOG.debug("ReceiverTransferHeavyClassesActivity",
						"mHandler.handleMessage: MSG_POST_TRANSFER_BREAK");
				// A break dialog already registered under this tag blocks a second one, so
				// repeated break messages show only one dialog.
				final Fragment tdf = fragmentManager.findFragmentByTag("TransferBreakDialogFragment");
				ReceiverTransferHeavyClassesActivity.LOG.debug("ReceiverTransferHeavyClassesActivity",
						"mHandler.handleMessage: tbdf=" + tdf);
				if (tdf == null) {
					// If the activity is visible, the dialog is shown and the stored break flag is
					// cleared. If not, the flag is stored as true instead, so the break is kept on
					// record.
					if (activity.isVisible) {
						new TransferBreakDialogFragment().show(fragmentManager, "TransferBreakDialogFragment");
						JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.error.transfer_break");
					} else {
						JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.error.transfer_break", true);
					}
				}
				break;
			case 7:
				if (fragment != null && fragment instanceof DataClassTransferFragment &&
						(activity.isVisible || activity.pleaseWaitShowing)) {
					final DataClassTransferFragment tf = (DataClassTransferFragment) fragment;
					tf.showTransferSkipped();
				}
				break;
			default:
				break;
			}
		}
	}

}
