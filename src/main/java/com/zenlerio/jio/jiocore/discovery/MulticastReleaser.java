/*
 * Runs on its own thread to release the server's multicast lock, if one is stored and held.
 */
package com.zenlerio.jio.jiocore.discovery;

class MulticastReleaser implements Runnable {
	final BroadcastServer server;

	MulticastReleaser(BroadcastServer broadcastServer) {
		this.server = broadcastServer;
	}

	@Override
	public void run() {
		BroadcastServer.log.debug("BroadcastServer", "releaseMulticastLock: mMulticastLock=" + this.server.multicastLock);
		if (this.server.multicastLock != null && this.server.multicastLock.isHeld()) {
			this.server.multicastLock.release();
			BroadcastServer.log.debug("BroadcastServer", "releaseMulticastLock: RELEASED? "
					+ this.server.multicastLock.isHeld());
			// Clearing the field makes later runs skip; a run before the acquirer has stored its
			// lock does nothing.
			this.server.multicastLock = null;
		}
	}

}
