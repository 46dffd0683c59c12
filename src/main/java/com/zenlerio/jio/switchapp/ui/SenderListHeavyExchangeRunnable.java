/*
 * Runs the sender's steps after class definitions have been exchanged. It refreshes the supported
 * local data classes, then stores the remote peer device from the JioClassDefinitions singleton on
 * the activity, then refreshes the fragment, and finally turns off the please-wait screen with the
 * current time. The activity's fields are shared with its handler and fragments, and this order
 * decides what each later step sees.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.jiocore.JioClassDefinitions;

class SenderListHeavyExchangeRunnable implements Runnable {

	final com.zenlerio.jio.switchapp.ui.SenderListHeavyClassesActivity activity;

	SenderListHeavyExchangeRunnable(final com.zenlerio.jio.switchapp.ui.SenderListHeavyClassesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {


		activity.updateSupportedLocalDataClasses();

		SenderListHeavyClassesActivity.log.debug("SenderListHeavyClassesActivity", "didReceiveExchangeClassDefinitions: mTotalBytesToTransfer=" + activity.totalBytesToTransfer);
		SenderListHeavyClassesActivity.log.info("SenderListHeavyClassesActivity", "didReceiveExchangeClassDefinitions: mAllJoynPeerDevice=" + activity.peerDevice);
		// The peer id and the remote device details are logged with null fallbacks, so a missing
		// device logs an empty string or false instead of throwing.
		SenderListHeavyClassesActivity.log.debug("SenderListHeavyClassesActivity",
				"didReceiveExchangeClassDefinitions: mAllJoynPeerDevice id = " +
						(activity.peerDevice == null ? "" : activity.peerDevice.getPeerId()));

		// Overwrites remoteDevice on every run, possibly with null, before the fragment is
		// rebuilt.
		activity.remoteDevice = JioClassDefinitions.getInstance().getRemotePeerDevice();
		SenderListHeavyClassesActivity.log.debug("SenderListHeavyClassesActivity", "didReceiveExchangeClassDefinitions: mRemoteDevice=" +
				activity.remoteDevice);
		SenderListHeavyClassesActivity.log.debug("SenderListHeavyClassesActivity",
				"didReceiveExchangeClassDefinitions: mRemoteDevice label = " +
						(activity.remoteDevice == null ? "" : activity.remoteDevice.getDisplayName()));
		SenderListHeavyClassesActivity.log.debug("SenderListHeavyClassesActivity",
				"didReceiveExchangeClassDefinitions: mRemoteDevice is declared android? " +
						(activity.remoteDevice == null ? false : activity.remoteDevice.isAndroid()));

		activity.updateFragment();

		final long time = System.currentTimeMillis();
		SenderListHeavyClassesActivity.log.info("SenderListHeavyClassesActivity", "didReceiveExchangeClassDefinitions: turnOffPleaseWait: " + time);
		// The please-wait screen is turned off last, after the fragment has been updated.
		activity.turnOffPleaseWait(time);
	}

}
