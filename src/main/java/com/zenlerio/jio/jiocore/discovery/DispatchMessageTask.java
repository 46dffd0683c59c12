/*
 * Hands a received file to the discovery service's handleFileReceived when run, so that work
 * happens on whichever thread runs this task, not on the caller's.
 */
package com.zenlerio.jio.jiocore.discovery;

import com.zenlerio.jio.jiocore.message.ReceivedFile;

class DispatchMessageTask implements Runnable {
    final NIOChannelController service;
    final ReceivedFile announcement;

    DispatchMessageTask(NIOChannelController service, ReceivedFile announcement) {
        this.service = service;
        this.announcement = announcement;
    }

    @Override
    public void run() {
        service.discoveryService.handleFileReceived(announcement);
    }
}
