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

/**
 * Same dispatch as the heavy receiver handler. Progress here counts items rather than bytes, and
 * transfer-complete also notifies the activity.
 */
class ReceiverTransferLightHandler extends Handler {

	/**
	 * Weak reference, so pending messages never keep the activity alive. After collection they are
	 * ignored.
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
				ReceiverTransferLightClassesActivity.logger.v("ReceiverTransferLightClassesActivity",
						"mHandler.handleMessage: MSG_POST_UPDATE_FRAGMENT");
				final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				if (fragment == null) {
					ReceiverTransferLightClassesActivity.logger.d("ReceiverTransferLightClassesActivity",
							"mHandler.handleMessage: add new fragment");
					fragmentTransaction.add(R.id.fragment_container, activity.createFragment());
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.a();
				} else if (activity.isVisible || activity.waitDialog) {
					ReceiverTransferLightClassesActivity.logger.d("ReceiverTransferLightClassesActivity",
							"mHandler.handleMessage: update the fragment");
					fragmentTransaction.replace(R.id.fragment_container, activity.createFragment());
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.b();
				} else {
					ReceiverTransferLightClassesActivity.logger.d("ReceiverTransferLightClassesActivity",
							"mHandler.handleMessage: activity not visible");
				}
				break;
			case 2:
				// Here arg1 is an item count, measured against totalItemsToTransfer.
				final int totalBytesTransferredForLog = msg.arg1;
				if (fragment != null && fragment instanceof DataClassTransferFragment &&
						(activity.isVisible || activity.waitDialog)) {
					final DataClassTransferFragment tf = (DataClassTransferFragment) fragment;
					tf.updateProgress(totalBytesTransferredForLog, activity.totalItemsToTransfer);
				} else {
					// The cast comes before the division, so this is integer division: 7 of 20
					// items gives 700 / 20 = 35. Zero items to transfer gives 0.
					int p = activity.totalItemsToTransfer == 0 ? 0 : (int) (totalBytesTransferredForLog * 100.0) /
							activity.totalItemsToTransfer;
					activity.notificationBuilder.a(100, p, false);
					activity.notificationManager.notify(3,
							activity.notificationBuilder.a());
				}
				break;
			case 3:
				final int countForLog = msg.arg1;
				if (fragment != null && fragment instanceof DataClassTransferFragment &&
						(activity.isVisible || activity.waitDialog)) {
					final DataClassTransferFragment tf = (DataClassTransferFragment) fragment;
					tf.updateItemCount(countForLog);
				}
				break;
			case 4:
				final int dataTypeForLog = msg.arg1;
				ReceiverTransferLightClassesActivity.logger.d("ReceiverTransferLightClassesActivity",
						"mHandler.handleMessage: MSG_POST_CLASS_COMPLETE dataType=" +
						dataTypeForLog);
				if (fragment != null && fragment instanceof DataClassTransferFragment &&
						(activity.isVisible || activity.waitDialog)) {
					final DataClassTransferFragment tf = (DataClassTransferFragment) fragment;
					tf.onClassComplete(dataTypeForLog);
				}
				break;
			case 5:
				ReceiverTransferLightClassesActivity.logger.d("ReceiverTransferLightClassesActivity",
						"mHandler.handleMessage: MSG_POST_TRANSFER_COMPLETE");
				if (fragment != null && fragment instanceof DataClassTransferFragment &&
						(activity.isVisible || activity.waitDialog)) {
					final DataClassTransferFragment tf = (DataClassTransferFragment) fragment;
					tf.onTransferComplete();
				}
				// Runs whether or not the fragment was updated, so the activity sees completion
				// even while hidden.
				activity.onTransferComplete();
				break;
			case 6:
				ReceiverTransferLightClassesActivity.logger.d("ReceiverTransferLightClassesActivity",
						"mHandler.handleMessage: MSG_POST_TRANSFER_BREAK, mIsVisible? " +
								activity.isVisible);
				// The tag lookup keeps a break message from adding a dialog while one is already
				// in the manager.
				final Fragment tdf = activity.getSupportFragmentManager().findFragmentByTag("TransferBreakDialogFragment");
				ReceiverTransferLightClassesActivity.logger.v("ReceiverTransferLightClassesActivity",
						"mHandler.handleMessage: tbdf=" + tdf);
				if (tdf == null) {
					// While hidden, the break is recorded in the error flag. Showing the dialog
					// clears it.
					if (activity.isVisible) {
						new TransferBreakDialogFragment().show(activity.getSupportFragmentManager(),
								"TransferBreakDialogFragment");
						ReceiverTransferLightClassesActivity.logger.v("ReceiverTransferLightClassesActivity",
								"mHandler.handleMessage: show TransferBreakDialogFragment");
						JioSwitchApplication.clearErrorFlag("com.zenlerio.jio.jioswitch.error.transfer_break");
					} else {
						JioSwitchApplication.setErrorFlag("com.zenlerio.jio.jioswitch.error.transfer_break", true);
					}
				}
				break;
			default:
				break;
			}
		}
	}

}
