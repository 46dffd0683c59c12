/*
 * Forwards one decoded JSON message and the socket channel it came in on to the discovery
 * service's handleJSONMessageReceived, so the handling runs on whichever thread runs this task.
 */
package com.zenlerio.jio.jiocore.discovery;

import java.nio.channels.SocketChannel;

import org.json.JSONObject;

class ReceiveMessageTask implements Runnable {
    final NIOChannelController service;
    final SocketChannel channel;
    final JSONObject message;

    ReceiveMessageTask(NIOChannelController service, SocketChannel channel, JSONObject message) {
        this.service = service;
        this.channel = channel;
        this.message = message;
    }

    @Override
    public void run() {
        service.discoveryService.handleJSONMessageReceived(channel, message);
    }
}
