package com.zenlerio.jio.jiocore.discovery;

import com.zenlerio.jio.jiocore.utils.AddressCallback;

import java.net.InetAddress;

/**
 * Callback for NetworkUtils.requestDeviceAddresses. Stores new addresses on the server and passes the IP to
 * the discovery service.
 */
class AddressListener implements AddressCallback {
	final BroadcastServer server;

	AddressListener(BroadcastServer broadcastServer) {
		this.server = broadcastServer;
	}

	@Override
	public void onAddressesResolved(String ipAdress, InetAddress bcastAddr) {
		// Only a changed IP updates anything. A new broadcast address arriving with the same IP is
		// ignored.
		if (isAddressChanged(ipAdress)) {
			this.server.deviceIpAddr = ipAdress;
			this.server.broadcastAddr = bcastAddr;
			BroadcastServer.log.debug("BroadcastServer", "determineAddresses: got mDeviceIpAddr="
					+ this.server.deviceIpAddr);
			BroadcastServer.log.debug("BroadcastServer", "determineAddresses: got mBroadcastAddr="
					+ this.server.broadcastAddr);
			this.server.listener.setIpAddress(ipAdress);
			synchronized (this) {
				notifyAll();
			}
		}
	}

	/**
	 * Determine whether the address has changed.
	 * 
	 * @param newIp
	 *            newly determined device address, or null
	 * @return true if the address differs from the current one
	 */
	private boolean isAddressChanged(String newIp) {
		BroadcastServer.log.debug("BroadcastServer", "isAddressChanged: newIp=" + newIp + ", mDeviceIpAddr="
				+ this.server.deviceIpAddr);
		// Changed means exactly one side is null, or both are set and differ. Null to null is no
		// change.
		return (newIp != null || this.server.deviceIpAddr != null)
				&& (newIp == null || this.server.deviceIpAddr == null
						|| !newIp.equals(this.server.deviceIpAddr));
	}

}
