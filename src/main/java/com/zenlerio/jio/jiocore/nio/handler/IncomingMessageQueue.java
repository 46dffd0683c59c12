/*
 * Hands raw inbound byte arrays to a single worker thread that processes them one at a time,
 * feeding each channel's MessageReader and dispatching every complete message to the controller.
 * enqueue accepts only protocol 1 and wakes the worker through the queue's monitor. The processing
 * flag keeps takeNextMessage from handing out a new packet until the previous one is finished, and
 * stop clears both flags so the wait ends. A channel's reader is kept in the map only while one of
 * its messages is still incomplete.
 */
package com.zenlerio.jio.jiocore.nio.handler;

import com.zenlerio.jio.jiocore.discovery.NIOChannelController;
import com.zenlerio.jio.jiocore.message.MessageException;
import com.zenlerio.jio.jiocore.message.MessagePart;
import com.zenlerio.jio.jiocore.message.MessageReader;
import com.zenlerio.jio.jiocore.message.OutgoingPacket;
import com.zenlerio.jio.jiocore.utils.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Acts as single point of bridge to hand-off read buffers to Message Reader thread.
 */

public class IncomingMessageQueue implements MessageHandler, Runnable {

    private static final Logger log = Logger.getInstance();

    /**
     * Also serves as the monitor for enqueue, stop and takeNextMessage.
     */
    private final List<OutgoingPacket> queue = new LinkedList<>();

    /**
     * Read and written only by processBuffer, which runs on the worker thread.
     */
    private final Map<SocketChannel, MessageReader> channelBuffers = new HashMap<>(50);

    private NIOChannelController handler;

    /**
     * Set when a packet is taken and cleared once it is processed or stop is called.
     */
    private boolean processing;


    public IncomingMessageQueue(NIOChannelController handler) {
        this.handler = handler;
    }


    public void enqueue(SocketChannel channel, byte[] buffer, int protocol) {
        if (protocol != 1) {
            log.info("IncomingMessageQueue", "ONLY READING SUPPORTED");
            return;
        }
        synchronized (queue) {
            // Packets are created with type 0 and the caller's protocol.
            queue.add(new OutgoingPacket(channel, buffer, 0, protocol));
            queue.notify();
        }
    }


    private boolean running;

    @Override
    public void run() {
        running = true;
        while (running) {
            OutgoingPacket packet = takeNextMessage();

            // processing is set only when a packet is taken, so a null returned after stop is
            // skipped here and the loop then sees running is false.
            if (!processing) {
                continue;
            }

            try {
                processBuffer(packet.channel, packet.buffer);
            } catch (MessageException e) {
                log.info("IncomingMessageQueue", "processData: PROBLEM " + e.toString());
                // A malformed message stops the whole queue once this packet is released.
                stop();
            }

            packet.release();
            // Clearing the flag lets the next takeNextMessage hand out a packet.
            processing = false;
        }
        log.error("IncomingMessageQueue", "STOPPED");
    }


    public void stop() {
        running = false;
        processing = false;
        synchronized (queue) {
            queue.notify();
        }
    }


    private OutgoingPacket takeNextMessage() {
        OutgoingPacket packet = null;
        synchronized (queue) {
            // Also waits while a packet is in progress, so only one is handled at a time.
            while (queue.isEmpty() || processing) {
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    log.info("IncomingMessageQueue", "waitForData interrupted: queue empty? "
                        + queue.isEmpty() + ", mProcessing? " + processing);
                }
                // Leaves the wait after stop; a packet still queued is handed out once more before
                // the loop ends.
                if (!running) {
                    break;
                }
            }
            if (!queue.isEmpty()) {
                processing = true;
                packet = queue.remove(0);
            }
        }
        return packet;
    }


    private void processBuffer(SocketChannel channel, ByteBuffer buffer) throws MessageException {
        // The reader is removed and put back only if a message is still incomplete, so the next
        // buffer for a finished channel starts with a new reader.
        MessageReader reader = channelBuffers.remove(channel);
        if (reader == null) {
            reader = new MessageReader();
        }

        reader.feed(buffer);

        // keep the reader while a message is only partly received
        if (reader.isPartInProgress()) {
            channelBuffers.put(channel, reader);
        }

        for (MessagePart message : reader.messages) {
            try {
                // An IOException from one message is printed and the remaining messages are still
                // dispatched.
                handler.dispatchMessage(message.type, message.payload, channel);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Cleared because a kept reader would otherwise dispatch the same messages again with the
        // next buffer.
        reader.messages.clear();
    }
}
