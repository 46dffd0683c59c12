/*
 * Loops on its own thread while the dispatcher runs, taking packets from its write queue and
 * passing each to handleBinary; a null from takeFrom just re-checks the running flag.
 */
package com.zenlerio.jio.jiocore.nio.handler;

import com.zenlerio.jio.jiocore.message.OutgoingPacket;

class JsonWriter implements Runnable {

    final MessageDispatcher dispatcher;

    JsonWriter(MessageDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }


    @Override
    public void run() {
        while (dispatcher.running) {
            final OutgoingPacket packet = dispatcher.takeFrom(dispatcher.writeQueue);
            if (packet == null) {
                continue;
            }
            dispatcher.handleBinary(packet.channel, packet.buffer);
        }
    }
}
