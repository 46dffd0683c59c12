/*
 * Forwards every broadcast it receives to the owning activity's handleConnectionUpdate, ignoring
 * the intent's contents and passing the enabled flag fixed at construction.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NetworkStateReceiver extends BroadcastReceiver {

	final JioBaseActivity owner;

	final boolean enabled;

	NetworkStateReceiver(JioBaseActivity owner, boolean enabled) {
		this.owner = owner;
		this.enabled = enabled;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		JioBaseActivity.log.debug(owner.logTag,
				"JioBaseActivity.mNetworkBroadcastReceiver.onReceive: intent="
						+ intent);
		owner.handleConnectionUpdate(enabled);
	}

}
