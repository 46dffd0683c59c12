package com.zenlerio.jio.switchapp.ui;

class SenderListHeavyUpdateRunnable implements Runnable {

	final com.zenlerio.jio.switchapp.ui.SenderListHeavyClassesActivity activity;

	SenderListHeavyUpdateRunnable(final com.zenlerio.jio.switchapp.ui.SenderListHeavyClassesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		// Runnable form of updateUiForTransferBreak, for callers that take a Runnable.
		activity.updateUiForTransferBreak();
	}

}
