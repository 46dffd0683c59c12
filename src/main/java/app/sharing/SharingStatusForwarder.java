package app.sharing;

import android.util.Log;

/**
 * The status listener AppSharing uses until setStatusListener gives it another; it only logs each
 * event.
 */
class SharingStatusForwarder implements SharingStatusListener {

	final AppSharing owner;

	SharingStatusForwarder(AppSharing owner) {
		this.owner = owner;
	}

	@Override
	public void onServerUrl(String serverUrl) {
		Log.d("AppSharing", "onServerUrl: " + serverUrl);
	}

	@Override
	public void onSharingInterrupted() {
		Log.d("AppSharing", "onSharingInterrupted");
	}

	@Override
	public void onSharingProgress() {
		Log.d("AppSharing", "onSharingProgress");
	}

	@Override
	public void onSharingCancelled() {
		Log.d("AppSharing", "onSharingCancelled");
	}
}
