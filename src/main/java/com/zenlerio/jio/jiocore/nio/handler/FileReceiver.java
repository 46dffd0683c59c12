/*
 * A single worker applies queued packets one at a time, in the order they were enqueued. A type 1
 * packet is appended to the ReceivedFile that addFile registered for its channel. Once that file
 * is complete it is unregistered and handed to the NIOChannelController. A type 2 packet is passed
 * back to the controller's send. enqueue may be called from any thread; run must be active on its
 * own thread to drain the queue.
 */
package com.zenlerio.jio.jiocore.nio.handler;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.zenlerio.jio.jiocore.discovery.NIOChannelController;
import com.zenlerio.jio.jiocore.message.MessageException;
import com.zenlerio.jio.jiocore.message.OutgoingPacket;
import com.zenlerio.jio.jiocore.message.ReceivedFile;
import com.zenlerio.jio.jiocore.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FileReceiver implements MessageHandler, Runnable {

        private static final Logger log = Logger.getInstance();

        /**
         * Set when nextPart hands out a packet, and cleared by run after handling it.
         */
        private boolean busy;
        private boolean running;

        /**
         * Guarded by its own monitor: enqueue notifies on it and nextPart waits on it.
         */
        private final List<OutgoingPacket> queue = new LinkedList<OutgoingPacket>();

        /**
         * incoming files, keyed by the channel from which the file comes
         */
        private final Map<SocketChannel, ReceivedFile> incomingFiles = new HashMap<SocketChannel, ReceivedFile>(5);

        private NIOChannelController listener;

        public FileReceiver(final NIOChannelController listener) {

                this.listener = listener;
        } // constructor

        public void addFile(final SocketChannel client, final ReceivedFile file) throws MessageException
        {
            // Integer division to kB, so for example 1500 bytes counts as 1 kB. The free space is
            // measured on the external storage directory.
            final long fileSizeKb = file.expectedSize / 1024;
            final long availableSizeKb = availableSpace() / 1024;

            log.debug("FileReceiver", "addFile: "+client+","+file.getAbsolutePath()+", "+fileSizeKb+" kBytes, available space: "+availableSizeKb+" kBytes");

            // if there is no enough space throws
            if(fileSizeKb > availableSizeKb) throw new MessageException("There is not enough space left ["+availableSizeKb+" kBytes] on this device to add a file of ["+fileSizeKb+" kBytes]");

            // Reached only when the file fits. A second file for the same channel replaces the
            // first.
            incomingFiles.put(client, file);
            log.debug("FileReceiver", "addFile: "+client+","+file.getAbsolutePath()+" there are now "+incomingFiles.size()+ " incoming files");

        }

        private long availableSpace()
        {
                final StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
                // The long getters exist from API 18. On older versions the cast to long comes
                // before the multiply, so for example 1000000 blocks of 4096 bytes give 4096000000
                // instead of overflowing an int.
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                                ? stats.getAvailableBlocksLong() * stats.getBlockSizeLong()
                                                : (long) stats.getAvailableBlocks() * stats.getBlockSize();
        }
        public void enqueue(final SocketChannel channel, final byte[] payload, final int typeInfo) {
                synchronized (queue) {
                        // Only typeInfo 2 keeps content 2; everything else is labelled 3. For
                        // typeInfo 1 the payload is wrapped raw and the content value is not used.
                        int contentType = typeInfo == 2 ? 2 : 3;
                        queue.add(new OutgoingPacket(channel, payload, contentType, typeInfo));
                        queue.notify();
                }
        }

        @Override
        public void run() {
                running = true;
                while (running) {
                        final OutgoingPacket packet = nextPart();

                        if(packet != null) {
                                // Packets of any type other than 1 or 2 fall through and are
                                // dropped.
                                switch(packet.type) {
                                        case 1:
                                                saveFileData(packet.channel, packet.buffer);
                                                break;

                                        case 2:
                                                handleMessage(packet.channel, packet.buffer);
                                                break;
                                }
                        }

                        // the part has been handled, the next one may be fetched
                        busy = false;
                }
        } //run

    private void handleMessage(final SocketChannel client, final ByteBuffer data) {
        data.getInt(0);
        try {
            // The buffer still sits at position 0, so the header goes out with the payload. Send
            // failures are only printed.
            listener.send(client, data);
        } catch (MessageException e) {
            e.printStackTrace();
        }
    }

        /**
         * Synchronized on this receiver. A packet for a channel with no registered file is logged
         * and dropped.
         */
        private synchronized void saveFileData(final SocketChannel client, final ByteBuffer packet) {
                final ReceivedFile file = incomingFiles.get(client);

                if(file == null) {
                    log.warn("FileReceiver", "saveFileData: No file found for "+client);
                    return;
                }

                file.appendData(packet);
                listener.onFileProgress(file);
                incomingFiles.put(client, file);

                if(file.isComplete()) {
                    // Removed before onFileReceived, so later data from that channel finds no file
                    // unless addFile is called again.
                    incomingFiles.remove(client);
                    listener.onFileReceived(file);
                    log.warn("FileReceiver", "FILE "+file.getName()+" COMPLETE ... "+file.summary()+" saved to "+file.fileName);
                } //if...
        }

        private OutgoingPacket nextPart() {

                synchronized(queue) {
                        while(queue.isEmpty() || busy) {
                                try { queue.wait(); } catch(final InterruptedException ie) {}
                                // Interrupts are ignored and the wait repeats. Only a cleared
                                // running flag ends it, and the head packet is still returned if
                                // one is queued.
                                if(!running) break;
                        }

                        if(!queue.isEmpty()) {
                                // Mark busy as true, so that no other part is fetched until this one
                                // has been handled; parts are handled in the order they were queued.
                                busy = true;
                                return queue.remove(0);
                        } // queue not empty

                        return null;
                } // synchronize
        } // nextPart
} //class
