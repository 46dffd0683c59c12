/*
 * Launches another app and then closes the owning screen. The stored launch intent is started and
 * the result intent is broadcast locally. A debug line records the app's index, type and name, and
 * the owner's closeActivity runs last.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;

class AppLaunchRunnable implements Runnable {
	final Intent launchIntent;
	final android.support.v4.content.LocalBroadcastManager listener;
	final Intent resultIntent;
	final int appIndex;
	final int appType;
	final String appName;
	final ConsumerOfferActivity activity;
	
	AppLaunchRunnable(ConsumerOfferActivity owner, Intent launchIntent, android.support.v4.content.LocalBroadcastManager listener, Intent resultIntent, int appIndex, int appType, String appName) {
		activity = owner;
		this.launchIntent = launchIntent;
		this.listener = listener;
		this.resultIntent = resultIntent;
		this.appIndex = appIndex;
		this.appType = appType;
		this.appName = appName;
	}
	
    @Override
    public void run() {
		// The app is started and the broadcast is sent while the owning activity is still open;
		// closeActivity comes only after both.
		activity.startActivity(launchIntent);
		listener.sendBroadcast(resultIntent);
		ConsumerOfferActivity.logger.debug("ConsumerOfferActivity", "onLaunchApp: app ["+appIndex+","+appType+","+appName+"] launched?");
		activity.closeActivity();
    }
}
