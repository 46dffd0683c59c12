/*
 * Polls the transfer module's receive progress list every 250 ms and passes the first entry's
 * transferred byte count to peerGroupCallback.setBufferSize. It runs until the list is empty, the
 * module is gone, receiveMonitorThread is interrupted or transferStatus becomes nonzero. The name,
 * payload and size fields are only logged.
 */
package com.zenlerio.jio.jiocore.alljoyn;

import java.util.ArrayList;

import org.alljoyn.cops.filetransfer.data.ProgressDescriptor;

class ReceiveProgressMonitor implements Runnable {

    final String name;
    final byte[] payload;
    final long size;
    final BusHandler handler;
    
    ReceiveProgressMonitor(BusHandler handler, String name, byte[] payload, long size) {
    	this.handler = handler;
        this.name = name;
        this.payload = payload;
        this.size = size;
    }

	public void run() {
        ArrayList<ProgressDescriptor> receiveList = null;
        if (handler.fileTransferModule != null) {
            receiveList = handler.fileTransferModule.getReceiveProgressList();
        } else {
            // Without a module there is no list to poll, so the monitor ends at once.
            return;
        }

        BusHandler.log.debug("BusHandler", "monitorReceiveProgress(" + name + ") receiveList.size()=" + receiveList.size() );

        while (receiveList.size() > 0) {
            if (handler.fileTransferModule == null || (handler.receiveMonitorThread != null && handler.receiveMonitorThread.isInterrupted()) || BusHandler.transferStatus !=0) {
            	BusHandler.log.debug("BusHandler", "monitorReceiveProgress(" + name + ") mFileTransferModule: " + handler.fileTransferModule +
                        ", mMonitorReceivingThread.isInterrupted()? " + ((handler.receiveMonitorThread==null)? "-" : handler.receiveMonitorThread.isInterrupted()));

                BusHandler.log.info("BusHandler", "monitorReceiveProgress: file received, stop monitoring");
                break;
            }

            // Only the first progress entry is reported, so with several receives running the
            // value follows just one of them.
            ProgressDescriptor p = receiveList.get(0);
            
            // the progress meter is updated here while the file is being received
            if (handler.peerGroupCallback != null) {
            	handler.peerGroupCallback.setBufferSize(p.bytesTransferred);
          		
            }
            else {
            	BusHandler.log.error("BusHandler","monitorReceiveProgress: mPeerGroupManagerInterface is NULL");
            }

            synchronized (this) {
                try {
                    // Waiting on this object works as a pause of up to 250 ms that an interrupt
                    // can end early.
                    wait(250);
                }
                catch (InterruptedException ex) {
                    BusHandler.log.debug("BusHandler", "monitorReceiveProgress: wait stopped .. " + ex.toString());
                    // Restores the interrupt flag cleared by the exception so the thread's owner
                    // can still see it.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (handler.fileTransferModule != null) {
                // The list is fetched anew each round; if the module became null the old list is
                // kept and the check at the loop top ends the run.
                receiveList = handler.fileTransferModule.getReceiveProgressList();
            }
        }
		BusHandler.log.debug("BusHandler", "monitorReceiveProgress() monitor file received " + name + "," + payload + "," + size);
    }
}
