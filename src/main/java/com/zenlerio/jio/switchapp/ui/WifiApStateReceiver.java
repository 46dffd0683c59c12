/*
 * Tracks hotspot state changes for the owning activity. On each broadcast that has extras, it
 * re-reads the hotspot state from HotspotNetworkController and stores it on the owner. It calls
 * handleHotspotChange only when that value differs from the previously stored one and the static
 * hotspotEnabling flag is false. The Wi-Fi state values in the extras are only logged.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.zenlerio.jio.switchapp.utils.HotspotNetworkController;

class WifiApStateReceiver extends BroadcastReceiver {

	final JioBaseActivity owner;

	WifiApStateReceiver(JioBaseActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent is tolerated, and it then passes the extras check below as having no
		// extras.
		final String action = intent == null ? null : intent.getAction();
		JioBaseActivity.log.debug(owner.logTag,
				"JioBaseActivity.mWifiAPBroadcastReceiver.onReceive: "
						+ action);
		final Bundle extras = intent == null ? null : intent.getExtras();
		// A broadcast without extras leaves owner.hotspotEnabled unchanged and triggers nothing.
		if (extras != null) {
			// Bundle.getInt returns 0 when a key is absent; these values only feed the log.
			final int state = extras.getInt(WifiManager.EXTRA_WIFI_STATE);
			final int prevState = extras
					.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);

			JioBaseActivity.log.debug(owner.logTag,
					"JioBaseActivity.mWifiAPBroadcastReceiver.onReceive: from extras "
							+ "current state=" + state + ", previous state="
							+ prevState);

			// The old value is captured before the overwrite below, so the comparison sees a real
			// transition.
			final boolean wasHotspotEnabled = owner.hotspotEnabled;
			// The current state comes from HotspotNetworkController, not from the broadcast
			// extras. It is stored even when hotspotEnabling suppresses the handling below.
			owner.hotspotEnabled = HotspotNetworkController.getInstance()
					.isHotspotEnabled();
			JioBaseActivity.log.debug(owner.logTag,
					("JioBaseActivity.mWifiAPBroadcastReceiver.onReceive: "
							+ "HOTSPOT WAS ")
							+ (wasHotspotEnabled ? "ENABLED" : "NOT ENABLED")
							+ ", NOW "
							+ (owner.hotspotEnabled ? "ENABLED"
									: "NOT ENABLED"));

			JioBaseActivity.log
					.debug(owner.logTag,
							"JioBaseActivity.mWifiAPBroadcastReceiver.onReceive: ARE WE "
									+ "ENABLING "
									+ "THE " + "HOTSPOT? " + JioBaseActivity.hotspotEnabling);

			JioBaseActivity.log.debug(owner.logTag,
					"JioBaseActivity.mWifiAPBroadcastReceiver.onReceive");

			// handleHotspotChange runs only when the state actually changed and hotspotEnabling is
			// false.
			if (owner.hotspotEnabled != wasHotspotEnabled) {
				if (!JioBaseActivity.hotspotEnabling) {
					owner.handleHotspotChange();
				}

			}
		}
	}
}
