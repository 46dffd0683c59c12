/*
 * Runs the light sender's steps after class definitions have been exchanged. It refreshes the
 * supported local data classes, stores the remote peer device from the JioClassDefinitions
 * singleton, rebuilds the fragment, and finally turns off the please-wait screen with the current
 * time. The steps share the activity's fields, so this order decides which values the fragment
 * update sees.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.jiocore.JioClassDefinitions;

class SenderListLightExchangeRunnable implements Runnable {

	final com.zenlerio.jio.switchapp.ui.SenderListLightClassesActivity activity;

	SenderListLightExchangeRunnable(final com.zenlerio.jio.switchapp.ui.SenderListLightClassesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		activity.updateSupportedLocalDataClasses();

		SenderListLightClassesActivity.LOGGER.info("SenderListLightClassesActivity",
				"didReceiveExchangeClassDefinitions: mAllJoynPeerDevice: " +
						activity.peerDevice);
		// Null devices log "?" or "-" in place of their ids and labels, and false for the Android
		// check, so missing devices never throw here.
		SenderListLightClassesActivity.LOGGER.debug("SenderListLightClassesActivity", "didReceiveExchangeClassDefinitions: " +
				"mAllJoynPeerDevice id = " +
				(activity.peerDevice == null ? "?" : activity.peerDevice.getPeerId()));

		// remoteDevice is replaced on every run, possibly with null, before updateFragment runs.
		activity.remoteDevice = JioClassDefinitions.getInstance().
				getRemotePeerDevice();
		SenderListLightClassesActivity.LOGGER.debug("SenderListLightClassesActivity", "didReceiveExchangeClassDefinitions: " +
				"mRemoteDevice: " + activity.remoteDevice);
		SenderListLightClassesActivity.LOGGER.debug("SenderListLightClassesActivity", "didReceiveExchangeClassDefinitions: " +
				"remote device label " +
				(activity.remoteDevice == null ? "-" : activity.remoteDevice.getDisplayName()));
		SenderListLightClassesActivity.LOGGER.debug("SenderListLightClassesActivity", "didReceiveExchangeClassDefinitions: " +
				"remote device is declared android? " +
				(activity.remoteDevice == null ? false : activity.remoteDevice.isAndroid()));

		SenderListLightClassesActivity.LOGGER.debug("SenderListLightClassesActivity", "didReceiveExchangeClassDefinitions: updateFragment");
		activity.updateFragment();

		final long time = System.currentTimeMillis();
		SenderListLightClassesActivity.LOGGER.info("SenderListLightClassesActivity", "didReceiveExchangeClassDefinitions: " +
				"turnOffPleaseWait: " + time);
		// The please-wait screen is turned off only after the fragment has been refreshed.
		activity.turnOffPleaseWait(time);
	}

}
