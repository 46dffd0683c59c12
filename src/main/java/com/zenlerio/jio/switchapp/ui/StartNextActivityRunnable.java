/*
 * Moves from the activity to the given intent. run calls loadData, starts the intent with a
 * fade-in/fade-out transition, and finishes the current activity only when finishActivity is true.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;

import com.zenlerio.jio.switchapp.R;

class StartNextActivityRunnable implements Runnable {
	final JioBaseActivity activity;
	final Intent intent;
	final boolean finishActivity;

	StartNextActivityRunnable(JioBaseActivity activity, Intent intent, boolean finishActivity) {
		this.activity = activity;
		this.intent = intent;
		this.finishActivity = finishActivity;
	}
	
    @Override
    public void run() {
    	JioBaseActivity.log.debug(activity.logTag, "JioBaseActivity.startNextActivity("+intent+","+finishActivity+")");
    	activity.loadData();
    	activity.startActivity(intent);
		// overridePendingTransition has to follow startActivity directly to apply to this
		// transition.
		activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		if (finishActivity) {
			activity.finish();
		}
    	JioBaseActivity.log.debug(activity.logTag, "JioBaseActivity.startNextActivity("+intent+","+finishActivity+") DONE");
    }
}
