package com.zenlerio.jio.switchapp.ui;

/**
 * Runnable form of initTransferState(false, true), for callers that take a Runnable.
 */
class SenderListHeavyPleaseWaitRunnable implements Runnable {

	final com.zenlerio.jio.switchapp.ui.SenderListHeavyClassesActivity activity;

	SenderListHeavyPleaseWaitRunnable(final com.zenlerio.jio.switchapp.ui.SenderListHeavyClassesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		activity.initTransferState(false, true);
	}

}
