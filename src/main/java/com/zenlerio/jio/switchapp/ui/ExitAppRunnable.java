/*
 * Runs the exit sequence on the given activity in a fixed order: the static cleanUp, the
 * activity's loadData, hiding the please-wait screen, then finish, with a log line between each
 * step.
 */
package com.zenlerio.jio.switchapp.ui;

class ExitAppRunnable implements Runnable {
	
	final JioBaseActivity activity;
	/**
	 * Passed as the timeout argument of showPleaseWaitScreen(false, ...) when the wait screen is
	 * hidden during exit.
	 */
	final long delay;

	ExitAppRunnable(JioBaseActivity activity, long delay) {
		this.activity = activity;
		this.delay = delay;
	}
	
    @Override
    public void run() {
    	JioBaseActivity.log.info(activity.logTag, "JioBaseActivity.exitApp cleanup");
    	JioBaseActivity.cleanUp(activity);
    	JioBaseActivity.log.info(activity.logTag, "JioBaseActivity.exitApp clear listeners");
    	activity.loadData();
    	JioBaseActivity.log.info(activity.logTag, "JioBaseActivity.exitApp stop please wait");
    	activity.showPleaseWaitScreen(false, delay);
    	JioBaseActivity.log.info(activity.logTag, "JioBaseActivity.exitApp finish");
    	activity.finish();
    	JioBaseActivity.log.info(activity.logTag, "JioBaseActivity.exitApp gone");
    }
}
