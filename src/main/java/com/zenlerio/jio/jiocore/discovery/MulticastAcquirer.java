/*
 * Runs on its own thread to create and take a Wi-Fi multicast lock, storing it on the
 * BroadcastServer for MulticastReleaser to free.
 */
package com.zenlerio.jio.jiocore.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;

class MulticastAcquirer implements Runnable {

	final BroadcastServer server;

	MulticastAcquirer(BroadcastServer broadcastServer) {
		this.server = broadcastServer;
	}

	@Override
	public void run() {
		WifiManager wifiManager = (WifiManager) this.server.context.getSystemService(Context.WIFI_SERVICE);
		BroadcastServer.log.debug("BroadcastServer", "acquireMulticastLock: wifi=" + wifiManager);
		if (wifiManager != null) {
			this.server.multicastLock = wifiManager
					.createMulticastLock("com.zenlerio.jio.jiocore.discovery");
			// Not reference counted, so one release frees the lock however often acquire ran; each
			// run replaces the stored lock.
			this.server.multicastLock.setReferenceCounted(false);
			this.server.multicastLock.acquire();
			BroadcastServer.log
					.debug("BroadcastServer",
							"acquireMulticastLock: ACQUIRED? "
									+ this.server.multicastLock.isHeld());
		}
	}

}
