/*
 * Runs the key-exchange handshake on a single worker thread fed by a queue guarded by its own
 * monitor. Packets of type 1 go to processMarker, which has the shared CipherManager process the
 * handshake data, registers the channel under the local encoded public key and encrypts the
 * marker; that result is enqueued again with protocol 2. Packets of type 2 are written to their
 * channel through the controller. confirmKeyExchange is a separate synchronous path that checks a
 * returned marker and registers the channel when it matches. stop clears the running flag and
 * wakes the worker.
 */
package com.zenlerio.jio.jiocore.nio.handler;

import com.zenlerio.jio.jiocore.discovery.CipherManager;
import com.zenlerio.jio.jiocore.discovery.NIOChannelController;
import com.zenlerio.jio.jiocore.message.MessageException;
import com.zenlerio.jio.jiocore.message.OutgoingPacket;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class KeyExchanger implements MessageHandler, Runnable {

    private static final Logger log = Logger.getInstance();

    /**
     * Shared singleton, so handshake state is common to every KeyExchanger.
     */
    private final CipherManager keyManager = CipherManager.getInstance();

    private final List<OutgoingPacket> queue = new LinkedList<>();

    private JioPeerDevice peer;

    public boolean connected;

    private NIOChannelController listener;

    private boolean running;


    public KeyExchanger(NIOChannelController listener, JioPeerDevice peer) {
        this.listener = listener;
        this.peer = peer;
    }


    /**
     * Returns whatever confirmMarker returns and registers the channel only when it is true; a
     * null marker is logged as "-".
     */
    public boolean confirmKeyExchange(SocketChannel channel, byte[] marker) {
        log.info("KeyExchanger", "confirmKeyExchange: we got "
            + (marker == null ? "-" : marker.length) + " bytes on " + channel);
        final boolean confirmed = keyManager.confirmMarker(marker);
        if (confirmed) {
            log.info("KeyExchanger", "confirmKeyExchange: confirmed. Record channel " + channel
                + " as active for " + keyManager.getEncodedPublicKey());
            listener.registerPeerChannel(keyManager.getEncodedPublicKey(), channel);
        }
        return confirmed;
    }


    public JioPeerDevice getPeer() {
        return this.peer;
    }


    public void enqueue(SocketChannel channel, byte[] buffer, int protocol) {
        synchronized (queue) {
            queue.add(new OutgoingPacket(channel, buffer, 1, protocol));
            queue.notify();
        }
    }


    @Override
    public void run() {
        running = true;
        while (running) {
            OutgoingPacket packet = takeNextMessage();
            // A null packet, returned after stop, maps to -1 and falls through every case; any
            // other unknown type is ignored too.
            switch (packet == null ? -1 : packet.type) {
                case 1:
                    byte[] marker = processMarker(packet.channel, packet.buffer);
                    if (marker != null) {
                        // A reply is queued only when processMarker produced an encrypted marker.
                        enqueue(packet.channel, marker, 2);
                    }
                    break;
                case 2:
                    handleBuffer(packet.channel, packet.buffer);
                    break;
            }
        }
    }


    public void stop() {
        this.running = false;
        synchronized (queue) {
            // Wakes a worker blocked in takeNextMessage so it sees the cleared flag.
            queue.notify();
        }
    }


    private OutgoingPacket takeNextMessage() {
        OutgoingPacket packet = null;
        synchronized (queue) {
            while (queue.isEmpty()) {
                try {
                    // An interrupt is ignored and the wait resumes unless running has been
                    // cleared.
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


    /**
     * Send failures are printed only; the packet is not retried.
     */
    private void handleBuffer(SocketChannel channel, ByteBuffer buffer) {
        try {
            listener.send(channel, buffer);
        } catch (MessageException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the encrypted marker, or null when the handshake yields no marker or encryption
     * fails.
     */
    private byte[] processMarker(SocketChannel channel, ByteBuffer buffer) {
        // now try to read the marker for key exchange
        byte[] marker = null;

        try {
            // Any exception leaves marker null, so there is no registration and no reply.
            marker = keyManager.processHandshake(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] mark = null;

        if (marker != null) {
            try {
                // Decoded only for the log line.
                String markerStr = new String(marker, "UTF-8");
                log.info("KeyExchanger", "Marker received from Sender: \"" + markerStr + "\"");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Registration happens before encryption, so it stands even when encryption then
            // fails.
            listener.registerPeerChannel(keyManager.getEncodedPublicKey(), channel);

            try {
                byte[] encrypted = keyManager.encrypt(marker);
                mark = encrypted;
            } catch (BadPaddingException | IllegalBlockSizeException e) {
                e.printStackTrace();
            }
        }
        return mark;
    }
}
