/*
 * Sends files one request at a time. enqueue queues a request, and the run thread takes the next
 * one, reads the file name and starts three threads. Together they form a pipeline: a
 * FilePartReader feeds a queue of at most 2 parts, a ChunkEncrypter feeds a queue of at most 5
 * encrypted chunks, and a FilePartSender sends them. The next request is taken only after
 * releaseSlot clears busy. The stages share the running flag, partNumber, bytesSent and a per-file
 * status map, and call back into readFileChunk and encryptChunk.
 */
package com.zenlerio.jio.jiocore.nio.handler;

import com.zenlerio.jio.jiocore.discovery.CipherManager;
import com.zenlerio.jio.jiocore.discovery.NIOChannelController;
import com.zenlerio.jio.jiocore.discovery.TimeoutListener;
import com.zenlerio.jio.jiocore.message.OutgoingPacket;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.jiocore.utils.ThreadManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class FileSender implements MessageHandler, Runnable {

    static final Logger log = Logger.getInstance();

    /**
     * Set by nextPart and cleared only by releaseSlot, always under the queue lock.
     */
    private boolean busy;

    /**
     * Also read by the pipeline stages; ChunkEncrypter leaves its loop once it is false.
     */
    boolean running;

    final ThreadManager threadPool = ThreadManager.getInstance();

    NIOChannelController listener;

    TimeoutListener callback;

    long bytesSent;

    long elapsed;

    int partNumber;

    private final List<OutgoingPacket> queue = new LinkedList<OutgoingPacket>();

    private final Map<String, String> statusByFile = new HashMap<String, String>();

    public FileSender(final NIOChannelController listener) {
        this.listener = listener;
    }

    public void setCallback(final TimeoutListener callback) {
        this.callback = callback;
    }

    public void enqueue(final SocketChannel channel, final byte[] payload, final int typeInfo) {
        synchronized (queue) {
            // Content is always 3 here; the packet type is the caller's typeInfo.
            queue.add(new OutgoingPacket(channel, payload, 3, typeInfo));
            queue.notify();
        }
    }

    /**
     * Sends the file parts of one file at a time until it stops running.
     */
    @Override
    public void run() {
        running = true;
        partNumber = 0;
        while (running) {
            OutgoingPacket packet = nextPart();
            if (packet != null) {
                final String fileName = decodeFileName(packet.buffer);
                startPipeline(packet.channel, fileName);
            }
        } // running
    }

    private String decodeFileName(final ByteBuffer packet) {
        // Expects a header int, then one long, then the name as UTF-8 up to the limit. For
        // example, a 21-byte buffer yields a 9-byte name.
        packet.getInt(); // skips the header int
        packet.getLong(); // skips the long that follows
        final byte[] fileNameBytes = new byte[packet.remaining()];
        packet.get(fileNameBytes);
        try {
            return new String(fileNameBytes, "UTF-8");
        } catch (final UnsupportedEncodingException use) {
            use.printStackTrace();
        }
        return null;
    }

    private void startPipeline(final SocketChannel channel, final String fileName) {
        long start = System.nanoTime();

        // file parts read from disk, waiting to be encrypted
        BlockingQueue<ByteBuffer> fileReadQueue = new ArrayBlockingQueue<ByteBuffer>(2);

        // encrypted sub-parts, waiting to be sent
        BlockingQueue<FileChunk> fileEncryptQueue = new ArrayBlockingQueue<FileChunk>(5);

        // bytesSent restarts at 0 and partNumber rises by one per file. Both are shared with the
        // stages of the current file.
        bytesSent = 0;

        ++partNumber;

        FilePartReader reader = new FilePartReader(this, fileName, fileReadQueue, start);
        threadPool.addThread(reader, "PART READER");

        ChunkEncrypter encrypter = new ChunkEncrypter(this, fileName, fileReadQueue, fileEncryptQueue, start);
        threadPool.addThread(encrypter, "PART ENCRYPTER");

        FilePartSender sender = new FilePartSender(this, channel, fileName, fileEncryptQueue, start);
        threadPool.addThread(sender, "PART SENDER");

        // The three stages are registered first and then started together.
        threadPool.startThreads();
    }

    void setStatus(final String fileName, final String status) {
        synchronized (statusByFile) {
            statusByFile.put(fileName, status);
        }
    }

    protected String getStatus(final String fileName) {
        synchronized (statusByFile) {
            String status = statusByFile.get(fileName);
            if (status == null) {
                // A file name that was never set reads as UNKNOWN, so callers can compare without
                // null checks.
                status = "UNKNOWN";
            }
            return status;
        }
    }

    ByteBuffer readFileChunk(final File file, final ByteBuffer data,
            final long start) {
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(file, "r");
            FileChannel ch = f.getChannel();

            int bytesRead = 0;
            do {
                // Positional reads from offset start leave the file pointer unused. The loop fills
                // data up to its capacity or stops at end of file, which assumes data arrives
                // cleared at position 0. For example, capacity 1048576, a 1500000-byte file and
                // start 1048576 read 451424 bytes.
                int numRead = ch.read(data, bytesRead + start);
                if (numRead == -1) {
                    break;
                }

                bytesRead += numRead;
            } while (bytesRead < data.capacity());

            // After flip the limit equals the bytes read, so readers of data see only file
            // content.
            data.flip();

        } catch (final IOException ie) {
            log.warn("FileSender",
                    "readFileBytes: PROBLEM "
                            + (file == null ? "-" : file
                                    .getAbsolutePath())
                            + " >>"
                            + ie.toString());
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (final IOException ie) {
                    // nothing to do
                }
            }
        }
        // Read errors are logged, not thrown; the same buffer object is returned either way.
        return data;
    }

    FileChunk encryptChunk(final byte[] bytes)
            throws BadPaddingException, IllegalBlockSizeException {
        final byte[] encrypted = CipherManager.getInstance().encrypt(bytes);
        // length is the plaintext size; the encrypted array may differ in length.
        return new FileChunk(this, bytes.length, encrypted);
    }

    private OutgoingPacket nextPart() {

        synchronized (queue) {

            while (queue.isEmpty() || busy) {
                try {
                    // Interrupts are swallowed. A cleared running flag breaks out and returns the
                    // head packet if there is one, else null.
                    queue.wait();
                } catch (final InterruptedException ie) {/* nothing to do */
                }
                if (!running) {
                    break;
                }
            } //while

            if (!queue.isEmpty()) {
                // Mark busy as true, that way we can safely exit the
                // synchronized block. Since a part cannot be fetched if we
                // are busy sending one, file parts will always be processed
                // in the order they are queued.
                busy = true;
                return queue.remove(0);
            } // queue not empty

            return null;

        } //synchronized
    } //nextPart

    final void releaseSlot() {
        synchronized (queue) {
            // Clears busy and wakes the run thread waiting in nextPart, so the next queued file
            // can start.
            busy = false;
            queue.notify();
        } //synchronized
    } // releaseSlot
}
