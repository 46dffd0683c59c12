package com.zenlerio.jio.jiocore;

/**
 * Callbacks for the picture matching steps that come from the peer: the start of matching, the
 * peer's picture selection, and the confirmed connection with the picture it matched.
 */
public interface DiscoveryListener {

	void onPictureMatchingStart(String peerId);

	void onPictureMatchingSelection(String peerId, int pictureIndex);

	void onConnectionConfirmed(String peerId, int pictureIndex);

}
