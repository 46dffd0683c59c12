package com.zenlerio.jio.jiocore;

import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;

import java.io.File;

/**
 * Receives what the replication engine gets from the peer: the picture matching steps, the
 * exchanged class definitions, the prepare-to-receive setup, show-screen requests, transferred
 * objects and files, byte counts, transfer errors, and the cancel and complete messages.
 */
public interface ReplicationControl {

	void didReceivePrepareToReceive(JioProgressSetupObject progressSetup);

	void handleFileConfirmed(String filePath, long fileSize);

	void didReceiveObject(JioTransferObject transferObject);

	File handleFileReceived(String filePath, byte[] fileId, long fileSize, int transferStatus);

	void receivedPictureMatchingSelection(String peerId, int pictureIndex);

	void receivedConfirmedConnection(String peerId, int pictureIndex);

	void receivedPictureMatchingStart(String peerId);

	void setTransferredBytes(long transferredBytes);

	void didReceiveShowScreen(int screenId);

	void handleTransferError(int errorCode);

	void didReceiveExchangeClassDefinitions();

	void didReceiveTransferCancel();

	void didReceiveTransferComplete();

}
