/*
 * Creates the shared NetworkManager once, when this class is first initialized.
 */
package com.zenlerio.jio.jiocore.utils.network;

class NetworkManagerHolder {
	static final NetworkManager instance = new NetworkManager();
}
