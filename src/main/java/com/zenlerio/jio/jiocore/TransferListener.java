/*
 * Callbacks for a file transfer: each file's start, byte progress, writing a received chunk at a
 * position, start, cancel, completion and chunk indexes.
 */
package com.zenlerio.jio.jiocore;

import com.zenlerio.jio.jiocore.objects.JioTransferObject;

import java.io.File;

public interface TransferListener {

	void onFileStarted(String filename, long size);

	void setTransferredBytes(long transferredBytes);

	File writeChunkToFile(String filepath, byte[] chunkData, long position, int size);

	void startTransfer(JioTransferObject jioTransferObject);

	void cancelTransfer();

	void onTransferComplete();

	int[] getChunkIndexes();

}
