/*
 * Tears down file transfer in order: stops progress monitoring, announcing and receiving on the
 * handler, then has the transfer module clean its cache file.
 */
package com.zenlerio.jio.jiocore.alljoyn;

class FileTransferClearer implements Runnable {
	final BusHandler handler ;
	
	FileTransferClearer(BusHandler handler) {
		this.handler= handler;
	}
	@Override
	public void run() {
		handler.stopMonitoringFileTransfer();
        handler.stopAnnouncingFiles();
        handler.stopReceivingFiles();
        handler.fileTransferModule.cleanCacheFile();
        BusHandler.log.info("BusHandler", "clearFTM DONE");

	}

}
