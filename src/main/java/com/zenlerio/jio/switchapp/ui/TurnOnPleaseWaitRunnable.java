/*
 * Shows the activity's please-wait screen by calling showPleaseWaitScreen(true, ...) with the
 * stored timeout, then logs the start at warn level.
 */
package com.zenlerio.jio.switchapp.ui;

class TurnOnPleaseWaitRunnable implements Runnable {
	
	final JioBaseActivity activity;
	final long timeout;

	TurnOnPleaseWaitRunnable(JioBaseActivity activity, long timeout) {
		this.activity = activity;
		this.timeout = timeout;
	}
	
    @Override
    public void run() {
    	activity.showPleaseWaitScreen(true, timeout);
    	JioBaseActivity.log.warn(activity.logTag, "JioBaseActivity.turnOnPleaseWait: waiting started ["+timeout+"]");
    }
}
