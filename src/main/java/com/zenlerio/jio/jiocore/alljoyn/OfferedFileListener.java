package com.zenlerio.jio.jiocore.alljoyn;

class OfferedFileListener implements org.alljoyn.cops.filetransfer.b.g {
    final BusHandler handler;
    
    OfferedFileListener(BusHandler handler){
    	this.handler = handler;
    }
    
	@Override
	public boolean a(org.alljoyn.cops.filetransfer.a.c file, String fromPeer) {
		BusHandler.log.info("BusHandler", "acceptOfferedFile(" + file + "," + fromPeer + ")");
		
		// Every offered file is refused, whoever the sender is.
		return false;
	}

}
