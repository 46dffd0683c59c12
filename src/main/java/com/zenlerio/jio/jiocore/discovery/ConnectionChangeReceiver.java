package com.zenlerio.jio.jiocore.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConnectionChangeReceiver extends BroadcastReceiver {
	final BroadcastServer server;
	private boolean handling;

	ConnectionChangeReceiver(BroadcastServer broadcastServer) {
		this.server = broadcastServer;
	}

	/**
	 * Receive intents from changes in wireless network state. Only the first
	 * one is handled: it starts checking the Wi-Fi state on another thread.
	 * 
	 * @param context
	 *            application running when the intent is broadcast
	 * @param intent
	 *            details about the event that triggered receiving the broadcast
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		BroadcastServer.log.debug("BroadcastServer", "ConnectionChangeReceiver.onReceive: intent=" + intent);
		WifiStateTask task = new WifiStateTask(this, context);
		// handling is set under the lock and never cleared. Only one WifiStateTask ever runs per
		// receiver, even across stop and restart.
		synchronized (this) {
			if (this.handling) {
				BroadcastServer.log.debug("BroadcastServer", "ConnectionChangeReceiver.onReceive: got it already");
				return;
			}
			this.handling = true;
		}
		BroadcastServer.log.debug("BroadcastServer",
				"ConnectionChangeReceiver.onReceive: start getting IP and Broadcast addresses");
		new Thread(task).start();
	}
}
