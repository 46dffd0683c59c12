/*
 * Actions a host activity of ConsumerOfferFragment must implement: launch an app, open a URL, or
 * cancel.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

public interface ConsumerOfferCallback {
	void onLaunchApp(int appId, String packageName);
	void onOpenUrl(String url);
	void onCancel();
}
