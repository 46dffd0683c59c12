/*
 * Reports sending progress to peerGroupCallback every 250 ms, using the byte count of the first
 * entry in the transfer module's sending progress list. It stops when the list empties, the module
 * goes null, sendMonitorThread is interrupted or transferStatus is nonzero, and clears
 * sendMonitorThread on both the early and the normal exit.
 */
package com.zenlerio.jio.jiocore.alljoyn;

import java.util.ArrayList;

import org.alljoyn.cops.filetransfer.data.ProgressDescriptor;

class SendProgressMonitor implements Runnable {
	final BusHandler handler;
	
    SendProgressMonitor(BusHandler handler) {
    	this.handler = handler;
    }

    public void run() {
        ArrayList<ProgressDescriptor> sendList = null;
        if (handler.fileTransferModule != null) {
            sendList = handler.fileTransferModule.getSendingProgressList();
        } else {
            handler.sendMonitorThread = null;
            return;
        }

        BusHandler.log.info("BusHandler", "monitorSendProgress: " + sendList);

        // A null sendMonitorThread does not stop the loop; only an interrupted one does.
        while (sendList.size() > 0 && (handler.fileTransferModule != null) && (handler.sendMonitorThread==null || !handler.sendMonitorThread.isInterrupted()) && BusHandler.transferStatus == 0) {

            ProgressDescriptor p = sendList.get(0);
            
            if (handler.peerGroupCallback != null) {
                handler.peerGroupCallback.setBufferSize(p.bytesTransferred);
            }

            synchronized (this) {
                try {
                    wait(250);
                }
                catch (InterruptedException ex) {
                    BusHandler.log.info("BusHandler", "monitorSendProgress: wait stopped .. " + ex.toString());
                    // The interrupt flag is restored so it stays visible after the loop exits.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (handler.fileTransferModule != null) {
                sendList = handler.fileTransferModule.getSendingProgressList();
            }
        }

        BusHandler.log.debug("BusHandler", "monitorSendProgress DONE sendList.size()=" + sendList.size() + ", sTransferStatus: " + BusHandler.transferStatus);
        
        handler.sendMonitorThread = null;
    }
}
