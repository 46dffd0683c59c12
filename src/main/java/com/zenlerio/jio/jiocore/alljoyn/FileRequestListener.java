/*
 * When a peer requests one of our files, the shared transfer status is reset to success and
 * send-progress monitoring starts for that path.
 */
package com.zenlerio.jio.jiocore.alljoyn;

class FileRequestListener  implements org.alljoyn.cops.filetransfer.listener.RequestDataReceivedListener {
	final BusHandler handler;
	
	FileRequestListener(BusHandler handler) {
		this.handler = handler;
	}
	
    @Override
    public void fileRequestReceived( String filepath) {
    	BusHandler.log.info("BusHandler", "mFileTransferModule.fileRequestReceived(" + filepath + ")" );
    	BusHandler.transferStatus = 0;
    	
		handler.monitorSendProgress(filepath);
    }
}
