package com.zenlerio.jio.switchapp.ui;

class SenderListLightUpdateRunnable implements Runnable {

	final com.zenlerio.jio.switchapp.ui.SenderListLightClassesActivity activity;

	SenderListLightUpdateRunnable(final com.zenlerio.jio.switchapp.ui.SenderListLightClassesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Runnable form of updateUiForTransferBreak, for callers that take a Runnable.
		activity.updateUiForTransferBreak();
	}

}
