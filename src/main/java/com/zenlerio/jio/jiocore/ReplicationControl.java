package com.zenlerio.jio.jiocore;

import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;

import java.io.File;

/**
 * Steers a running transfer: per-file progress, errors and pausing, chunk size and retry settings,
 * and pausing, resuming or stopping every file.
 */
public interface ReplicationControl {

	void setupProgress(JioProgressSetupObject jioProgressSetupObject);

	void onFileStarted(String filename, long size);

	void startTransfer(JioTransferObject jioTransferObject);

	File writeChunkToFile(String filepath, byte[] chunkData, long position, int size);

	void setFileProgress(String filepath, int progress);

	void setFileError(String filepath, int position);

	void pauseFile(String filepath);

	void setTransferredBytes(long transferredBytes);

	void setChunkSize(int chunkSize);

	void setRetryCount(int retryCount);

	void pauseAll();

	void resumeAll();

	void stopAll();

}
