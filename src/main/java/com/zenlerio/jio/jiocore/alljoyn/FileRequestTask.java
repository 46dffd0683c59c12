/*
 * Downloads the files from a peer announcement one at a time on a worker thread. For each
 * descriptor it either reuses a local copy found by the handler, or asks the transfer module for
 * the file and blocks in waitForFile until it ends; on success it tells the sender, lets the
 * callback store the file and records it in receivedFiles. A null module, an interrupted
 * requestThread or a nonzero static transferStatus stops the loop early. Afterwards the sender is
 * told all files were processed, and requestThread is cleared.
 */
package com.zenlerio.jio.jiocore.alljoyn;

import java.io.File;

class FileRequestTask implements Runnable {
	final BusHandler handler;
	final org.alljoyn.cops.filetransfer.data.FileDescriptor [] files;
	
	FileRequestTask(BusHandler handler, org.alljoyn.cops.filetransfer.data.FileDescriptor [] files) {
		this.handler = handler;
		this.files = files;
	}

	@Override
	public void run() {
		 if (handler.fileTransferModule == null) {
			 BusHandler.log.error("BusHandler", "FTM is NULL");
		 	 return;
		 }
		 int availableCount = handler.fileTransferModule.getAvailableRemoteFiles().size();
		 BusHandler.log.info("BusHandler", "requestFilesFromPeer: there are " + availableCount + " available files");
		 
		 // An empty array returns before signalSenderAllFilesProcessed and before requestThread is
		 // cleared, so the sender gets no completion signal for it.
		 if (files.length == 0) {
			 BusHandler.log.info("BusHandler", "No files available yet - announcement should come again later");
			 return;
		 }
					
		 BusHandler.log.debug("BusHandler", "requestFilesFromPeer: " + files.length + " files announced");
		 String peer = null;
		 int downloadCount = 0;

		 for (org.alljoyn.cops.filetransfer.data.FileDescriptor filedata : files) {
			// Checked before each file, so a failure status left by one transfer or an interrupt
			// skips all remaining files; files already handled keep their results.
			if (handler.fileTransferModule == null  || (handler.requestThread != null && handler.requestThread.isInterrupted()) || BusHandler.transferStatus !=0) {
				BusHandler.log.error("BusHandler", "requestFilesFromPeer: STOPPING mFileTransferModule=" + handler.fileTransferModule +
						", mReceiveThread.isInterrupted()? " + ( handler.requestThread == null? "-" : handler.requestThread.isInterrupted())+
						", sTransferStatus not OK " + (BusHandler.transferStatus !=0));

				break;
			}

			peer = filedata.owner; // the peer offering the file
			// The remote name joins shared path and file name with a slash, e.g. "docs" and
			// "a.txt" give "docs/a.txt"; this key is used for the local lookup, the sender signals
			// and receivedFiles.
			String remoteFilename = filedata.sharedPath + "/" +  filedata.filename;
			try {

				BusHandler.log.debug("BusHandler", "requestFilesFromPeer: request file[" + (downloadCount+1) + "/"+files.length+"] src=" + remoteFilename +
				   ", size="  + filedata.size + ", file id=" + filedata.fileID + " from " + peer +": START" );

				// if the file already exists locally, don't download it again
				File file = handler.getFileIfReceivedAlready(remoteFilename, filedata.size);

				if (file != null) {
					// A local copy counts as downloaded and goes through the same sender signal
					// and save steps as a fresh download, then the request is skipped.
					downloadCount++;
					BusHandler.log.debug("BusHandler", "requestFilesFromPeer: " + remoteFilename + " already exists locally at " +
							file.getAbsolutePath() + ", declared size:" + filedata.size);

					handler.signalSenderFileReceived(peer, remoteFilename, filedata.size);

					if (handler.peerGroupCallback != null) {
						file = handler.peerGroupCallback.saveReceivedFile(remoteFilename, filedata.fileID, filedata.size, BusHandler.transferStatus);

						if (file != null) {
							handler.receivedFiles.put(remoteFilename, file);
						}
					}

					continue;
				}

				long startTime = System.currentTimeMillis();
				int status = handler.fileTransferModule.requestFile(peer, filedata.fileID, remoteFilename);
				BusHandler.log.debug("BusHandler", "requestFilesFromPeer(" + files.length + ") file requested after " + (System.currentTimeMillis() - startTime) + "mS" );

				// A nonzero status from requestFile skips only this file; transferStatus is left
				// unchanged, so the loop goes on with the next one.
				if (status != 0) {
					String txt = handler.describeError(status);
					BusHandler.log.error("BusHandler", "requestFilesFromPeer: PROBLEM REQUESTING FILE " + remoteFilename + " STATUS[" + status + "]: " + txt);
					continue;
				}

				// waits until the transfer of this file has finished or failed
				handler.waitForFile(remoteFilename, filedata);

				BusHandler.log.debug("BusHandler", "requestFilesFromPeer(" + files.length + ") file[" + (downloadCount+1)+ 
						"/"+ files.length +"] " + remoteFilename +
						" " + ((BusHandler.transferStatus == 0) ? "received" : "FAILED" ) + " after " + (System.currentTimeMillis()-startTime) + "mS");

				// transferStatus is read after waitForFile returns; only zero counts as a received
				// file.
				if (BusHandler.transferStatus == 0) {
					downloadCount++;
					handler.signalSenderFileReceived(peer, remoteFilename, filedata.size);

					if (handler.peerGroupCallback != null) {
						file = handler.peerGroupCallback.saveReceivedFile(remoteFilename, filedata.fileID, filedata.size, BusHandler.transferStatus);

						if (file != null) {
							handler.receivedFiles.put(remoteFilename, file);
						}
					}
				}
			}
			catch (Exception ex) {
				// An exception ends only the current file; the loop continues with the next
				// descriptor.
				BusHandler.log.error("BusHandler", "requestFilesFromPeer(" + files.length + ") PROBLEM " + ex.toString());
			}
		}

		BusHandler.log.debug("BusHandler", "requestFilesFromPeer(" + files.length + ") total received: " + ((handler.receivedFiles==null)? "-" : handler.receivedFiles.size()) + "; " + downloadCount + " of " + files.length + " the announced files have been received; sTransferStatus=" + BusHandler.transferStatus);

		// peer holds the owner of the last file looked at, or null if the loop stopped before the
		// first file.
		handler.signalSenderAllFilesProcessed(peer);

		BusHandler.log.debug("BusHandler", "requestFilesFromPeer(" + files.length + ") receive thread " + ((handler.requestThread==null)? "UNKNOWN" : handler.requestThread.getName()) + " is stopping");

		// Clears the handler's reference so later interrupt checks no longer refer to this run's
		// thread.
		handler.requestThread = null;
	}

}
