package com.zenlerio.jio.jiocore;

/**
 * Callbacks for discovery results: an address, a host with port, or a peer.
 */
public interface DiscoveryListener {

	void notifyAddress(String ip);

	void notifyPort(String host, int port);

	void notifyPeer(String ip, int localTransport);

}
