/*
 * Hides the activity's please-wait screen by passing the stored timeout to
 * showPleaseWaitScreen(false, ...), then logs that timeout at debug level.
 */
package com.zenlerio.jio.switchapp.ui;

class TurnOffPleaseWaitRunnable implements Runnable {
	
	final JioBaseActivity activity;
	final long timeout;

	TurnOffPleaseWaitRunnable(JioBaseActivity activity, long timeout) {
		this.activity = activity;
		this.timeout = timeout;
	}
	
    @Override
    public void run() {
    	activity.showPleaseWaitScreen(false, timeout);
    	JioBaseActivity.log.debug(activity.logTag, "JioBaseActivity.turnOffPleaseWait: waiting stopped ["+timeout+"]");
    }
}
