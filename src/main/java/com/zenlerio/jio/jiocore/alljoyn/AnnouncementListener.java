package com.zenlerio.jio.jiocore.alljoyn;

/**
 * 
 * Receives file announcements from a peer and requests the announced files.
 *
 */
class AnnouncementListener implements org.alljoyn.cops.filetransfer.listener.FileAnnouncementReceivedListener {
	final BusHandler handler;
	
	AnnouncementListener(BusHandler handler) {
		this.handler = handler;
	}

    /**
     * The empty flag is not read. A null or zero-length array is logged and ignored, and any other
     * array goes to requestFilesFromPeer.
     */
    @Override
    public void receivedAnnouncement(org.alljoyn.cops.filetransfer.data.FileDescriptor[] files, boolean empty) {

    	BusHandler.log.info("BusHandler", "mFileTransferModule.receivedAnnouncement:  " + 
    			((files==null)? "-" :files.length) + " files announced" );

    	// nothing to request when no files were announced
    	if (files == null || files.length == 0) {
    		BusHandler.log.info("BusHandler", "mFileTransferModule: IGNORE this announcement");
    	
    	} else {

            handler.requestFilesFromPeer(files);
             
    		BusHandler.log.info("BusHandler", "mFileTransferModule.receivedAnnouncement: done");
    	}
    }

}
