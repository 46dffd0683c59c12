/*
 * Loops on its own thread while the dispatcher runs, taking packets from its read queue and
 * passing each to handleJson; a null from takeFrom just re-checks the running flag.
 */
package com.zenlerio.jio.jiocore.nio.handler;

import com.zenlerio.jio.jiocore.message.OutgoingPacket;

class JsonReader implements Runnable {

    final MessageDispatcher dispatcher;

    JsonReader(MessageDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }


    @Override
    public void run() {
        while (dispatcher.running) {
            final OutgoingPacket packet = dispatcher.takeFrom(dispatcher.readQueue);
            if (packet == null) {
                continue;
            }
            dispatcher.handleJson(packet.channel, packet.buffer);
        }
    }
}
