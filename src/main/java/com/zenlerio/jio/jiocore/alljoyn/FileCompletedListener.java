/*
 * When the transfer library reports a finished file, with any status, the handler stops monitoring
 * transfer progress; the status itself is only logged.
 */
package com.zenlerio.jio.jiocore.alljoyn;

class FileCompletedListener implements org.alljoyn.cops.filetransfer.listener.FileCompletedListener {
	final BusHandler handler;
	
	FileCompletedListener(BusHandler handler) {
		this.handler = handler;
	}

	@Override
	public void fileCompleted( String src, int status ) {
		BusHandler.log.debug("BusHandler", "mFileTransferModule: FILE COMPLETED " + src + " : status=" + status + " : mMonitorReceivingThread=" + String.valueOf(handler.receiveMonitorThread));
	
        handler.stopMonitoringFileTransfer();
	}

}
