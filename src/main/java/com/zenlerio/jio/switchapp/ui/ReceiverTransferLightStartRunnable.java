/*
 * Copies the activity's intent extras, or an empty Bundle when there are none, into the given
 * intent and starts it through startActivityIntent with the flag set to true.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;
import android.os.Bundle;

class ReceiverTransferLightStartRunnable implements Runnable {

	final ReceiverTransferLightClassesActivity activity;
	final Intent intent;

	ReceiverTransferLightStartRunnable(final ReceiverTransferLightClassesActivity activity,
	                                   final Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		Bundle bundle = activity.getIntentExtras();
		if (bundle == null) bundle = new Bundle();
		intent.putExtras(bundle);
		activity.startActivityIntent(intent, true);
	}

}
