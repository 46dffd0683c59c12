/*
 * Runs off the main thread after a Wi-Fi change intent. If Wi-Fi is enabled, it requests the
 * device addresses again, resets the port, and starts the broadcast server when that server is
 * neither running nor stopped.
 */
package com.zenlerio.jio.jiocore.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;

class WifiStateTask implements Runnable {
	final ConnectionChangeReceiver receiver;
	final Context context;

	WifiStateTask(ConnectionChangeReceiver connectionChangeReceiver, Context ctx) {
		this.receiver = connectionChangeReceiver;
		this.context = ctx;
	}

	@Override
	public void run() {
		WifiManager wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		if (wifi.isWifiEnabled()) {
			BroadcastServer.log.debug("BroadcastServer", "ConnectionChangeReceiver.onReceive: Wifi is enabled");
			// The address request returns before results arrive; AddressListener fills them in
			// later, and BroadcastServer.run polls until both are set.
			this.receiver.server.determineAddresses();
			this.receiver.server.determineUsablePort();
			BroadcastServer.log.debug("BroadcastServer", "ConnectionChangeReceiver.onReceive: broadcast is running? "
					+ this.receiver.server.running + ", stopped? " + this.receiver.server.stopped);
			// Starts only when neither flag is set. start(true) registers the watcher and
			// requests the multicast lock again.
			if (!this.receiver.server.running && !this.receiver.server.stopped) {
				this.receiver.server.start(true);
			}
		} else {
			BroadcastServer.log.debug("BroadcastServer",
					"ConnectionChangeReceiver.onReceive: Wifi IS NOT enabled, can't start broadcasting");
		}
	}
}
