package com.zenlerio.jio.switchapp.ui;

/**
 * Runnable form of updatePleaseWait(false, true), for callers that take a Runnable.
 */
class SenderListHeavyPleaseWaitRunnable implements Runnable {

	final com.zenlerio.jio.switchapp.ui.SenderListHeavyClassesActivity activity;

	SenderListHeavyPleaseWaitRunnable(final com.zenlerio.jio.switchapp.ui.SenderListHeavyClassesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		activity.updatePleaseWait(false, true);
	}

}
