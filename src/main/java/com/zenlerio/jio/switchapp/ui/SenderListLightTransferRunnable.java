/*
 * Starts a light-class transfer. It recomputes the selected classes and, only if at least one item
 * is selected, sends transfer begin and launches the transfer screen with the item total and
 * target device.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;
import android.os.Bundle;

import com.zenlerio.jio.jiocore.JioReplicationClient;

class SenderListLightTransferRunnable implements Runnable {

	final com.zenlerio.jio.switchapp.ui.SenderListLightClassesActivity activity;
	final Intent intent;

	SenderListLightTransferRunnable(final com.zenlerio.jio.switchapp.ui.SenderListLightClassesActivity activity,
	                                final Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {

		// This must run first, because totalItemsToTransfer below comes from it.
		activity.updateSelectedSupportedLocalDataClasses();

		// With zero items nothing is sent and no screen opens.
		if (activity.totalItemsToTransfer > 0) {
			final String setupXml = activity.getProgressSetup();
			JioReplicationClient.getInstance().sendTransferBegin(setupXml);

			Bundle bundle = activity.getIntentExtras();
			if (bundle == null) bundle = new Bundle();
			SenderListLightClassesActivity.LOGGER.debug("SenderListLightClassesActivity", "updateUIForTransferStart: mRemoteDevice=" +
					activity.remoteDevice);
			SenderListLightClassesActivity.LOGGER.debug("SenderListLightClassesActivity", "updateUIForTransferStart: mAllJoynPeerDevice=" +
					activity.peerDevice);
			bundle.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", activity.totalItemsToTransfer);
			// An empty label is used when no remote device is known; the heavy sender falls back
			// to peerName instead.
			bundle.putString("com.zenlerio.jio.jioswitch.target_device_label", activity.remoteDevice == null ? ""
					: activity.remoteDevice.getDisplayName());
			bundle.putParcelable("com.zenlerio.jio.jioswitch.target_device", activity.peerDevice);
			intent.putExtras(bundle);
			SenderListLightClassesActivity.LOGGER.debug("SenderListLightClassesActivity", "updateUIForTransferStart: launch sender transfer screen");
			activity.startActivityIntent(intent, true);
		}
	}

}
