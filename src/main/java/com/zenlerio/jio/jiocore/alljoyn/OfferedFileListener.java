/*
 * Rejects every file a peer offers to push: acceptOfferedFile logs the descriptor and the sender
 * and always returns false.
 */
package com.zenlerio.jio.jiocore.alljoyn;

class OfferedFileListener implements org.alljoyn.cops.filetransfer.listener.OfferReceivedListener {
    final BusHandler handler;
    
    OfferedFileListener(BusHandler handler){
    	this.handler = handler;
    }
    
	@Override
	public boolean acceptOfferedFile(org.alljoyn.cops.filetransfer.data.FileDescriptor file, String fromPeer) {
		BusHandler.log.info("BusHandler", "acceptOfferedFile(" + file + "," + fromPeer + ")");
		
		return false;
	}

}
