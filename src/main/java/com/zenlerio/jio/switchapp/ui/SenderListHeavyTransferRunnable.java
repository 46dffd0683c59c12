/*
 * Starts a heavy-class transfer. It sends the progress setup to the replication client, then fills
 * the intent with totals, the selected class indexes and the target device, and launches it.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;
import android.os.Bundle;

import com.zenlerio.jio.jiocore.JioReplicationClient;

class SenderListHeavyTransferRunnable implements Runnable {

	final com.zenlerio.jio.switchapp.ui.SenderListHeavyClassesActivity activity;
	final Intent intent;

	SenderListHeavyTransferRunnable(final com.zenlerio.jio.switchapp.ui.SenderListHeavyClassesActivity activity,
	                                final Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		final String setupXml = activity.getProgressSetup();
		// Transfer begin is sent before the next screen is launched, using the setup built from
		// the activity's current selection.
		JioReplicationClient.getInstance().sendTransferBegin(setupXml);

		Bundle bundle = activity.getIntentExtras();
		if (bundle == null) bundle = new Bundle();
		SenderListHeavyClassesActivity.log.debug("SenderListHeavyClassesActivity", "updateUIForTransferMonitoring: mTotalItemsToTransfer=" +
				activity.totalItemsToTransfer);
		SenderListHeavyClassesActivity.log.debug("SenderListHeavyClassesActivity", "updateUIForTransferMonitoring: mTotalBytesToTransfer=" +
				activity.totalBytesToTransfer);
		bundle.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", activity.totalItemsToTransfer);
		bundle.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", activity.totalBytesToTransfer);
		bundle.putIntArray("com.zenlerio.jio.jioswitch.transferable_data_classes_selected", activity.classIndexes);
		// Falls back to peerName for the label when no remote device has been resolved.
		bundle.putString("com.zenlerio.jio.jioswitch.target_device_label", activity.remoteDevice == null
				? activity.peerName : activity.remoteDevice.getDisplayName());
		bundle.putParcelable("com.zenlerio.jio.jioswitch.target_device", activity.peerDevice);
		intent.putExtras(bundle);

		// The intent is started with the flag set to true, using the extras merged above.
		activity.startActivityIntent(intent, true);
	}

}
