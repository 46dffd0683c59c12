/*
 * Handles the outcome of a file announcement: a full success resets the handler's attempt counter,
 * while failed paths raise that counter, are each logged and are passed back to announceFiles for
 * another round.
 */
package com.zenlerio.jio.jiocore.alljoyn;

import java.util.ArrayList;

class AnnouncementSentListener implements org.alljoyn.cops.filetransfer.listener.FileAnnouncementSentListener {
	final BusHandler handler;
	
	AnnouncementSentListener(BusHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public void announcementSent(ArrayList<String> pathsFailed) {
		BusHandler.log.info("BusHandler", "doAnnounce: announcementSent " + (System.currentTimeMillis()-handler.announceStartTime) + " mSec");
	
		// An empty failure list means every path went out, so the count of consecutive failing
		// rounds starts again at zero.
		if (pathsFailed.size() == 0) {
		   handler.announceAttempts = 0;
		   BusHandler.log.debug("BusHandler", "doAnnounce: mFileTransferModule: ALL PATHS WERE ANNOUNCED");
		} else {
		   handler.announceAttempts++;
		   for (String failedPath : pathsFailed) {
			   BusHandler.log.error("BusHandler", "doAnnounce: mFileTransferModule: FAILED TO SEND ANNOUNCEMENT " + handler.announceAttempts + " FOR " + failedPath);
		   }
		   handler.announceFiles(pathsFailed);
		}
	}

}
