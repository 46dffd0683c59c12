/*
 * Splits queued packets by protocol into two lists, each drained in order by its own worker thread
 * started in the constructor. Protocol 1 goes to readQueue, where JsonReader parses the bytes as
 * JSON and hands the object to the controller. Every other protocol goes to writeQueue, where
 * JsonWriter sends the bytes to the channel. The workers reach the queues, takeFrom and the
 * running flag through package-private access.
 */
package com.zenlerio.jio.jiocore.nio.handler;

import com.zenlerio.jio.jiocore.discovery.NIOChannelController;
import com.zenlerio.jio.jiocore.message.JsonMessageParser;
import com.zenlerio.jio.jiocore.message.MessageException;
import com.zenlerio.jio.jiocore.message.OutgoingPacket;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.jiocore.utils.ThreadManager;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class MessageDispatcher implements MessageHandler {

    private static final Logger log = Logger.getInstance();

    /**
     * Each list is also its own monitor, so reads and writes never block each other.
     */
    final List<OutgoingPacket> readQueue = new LinkedList<>(), writeQueue = new LinkedList<>();

    private final NIOChannelController handler;

    /**
     * Starts true, so the workers loop from the moment they are started.
     */
    boolean running = true;


    public MessageDispatcher(NIOChannelController handler) {
        this.handler = handler;
        ThreadManager.getInstance().executeNonBlocking(new JsonReader(this), "JSON READER");
        ThreadManager.getInstance().executeNonBlocking(new JsonWriter(this), "JSON WRITER");
    }


    public void enqueue(SocketChannel channel, byte[] buffer, int protocol) {

        // Packets from this dispatcher are created with type 2.
        final OutgoingPacket packet = new OutgoingPacket(channel, buffer, 2, protocol);
        // Any protocol other than 1, including unknown values, is treated as data to send.
        if (protocol == 1) {
            enqueueControl(packet);
        } else {
            enqueueData(packet);
        }
    }


    private void enqueueControl(OutgoingPacket packet) {
        synchronized (readQueue) {
            readQueue.add(packet);
            readQueue.notify();
        }
    }


    private void enqueueData(OutgoingPacket packet) {
        synchronized (writeQueue) {
            writeQueue.add(packet);
            writeQueue.notify();
        }
    }


    /**
     * Blocks on the given queue's monitor; returns null only when woken with running false and the
     * queue still empty.
     */
    OutgoingPacket takeFrom(List<OutgoingPacket> queue) {
        OutgoingPacket packet = null;
        synchronized (queue) {
            while (queue.isEmpty()) {
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                }
                if (!running) {
                    break;
                }
            }
            if (!queue.isEmpty()) {
                packet = queue.remove(0);
            }
        }
        return packet;
    }


    final void handleBinary(SocketChannel channel, ByteBuffer buffer) {
        try {
            handler.send(channel, buffer);
        } catch (MessageException e) {
            e.printStackTrace();
        }
    }


    final void handleJson(SocketChannel channel, ByteBuffer buffer) {
        try {
            JSONObject json = new JsonMessageParser().parseJson(buffer);
            // A null parse result is dropped without calling the controller.
            if (json != null) {
                handler.handleJsonMessage(channel, json);
            }
        } catch (MessageException e) {
            e.printStackTrace();
            // A parse failure is reported to the controller as a null message on that channel.
            handler.handleJsonMessage(channel, null);
        }

    }
}
