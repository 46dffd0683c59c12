/*
 * Refuses peer requests for files that were never announced: allowUnannouncedFileRequests logs the
 * path and returns false for any path.
 */
package com.zenlerio.jio.jiocore.alljoyn;

class UnannouncedRequestListener implements org.alljoyn.cops.filetransfer.listener.UnannouncedFileRequestListener {
    final BusHandler handler;
    UnannouncedRequestListener(BusHandler handler){
    	this.handler = handler;
    }
    
	@Override
	public boolean allowUnannouncedFileRequests(String path) {
		BusHandler.log.info("BusHandler", "allowUnannouncedFileRequests(" + path + ")");
		return false;
	}

}
