/*
 * Middle stage of a per-file pipeline. It takes plain file parts from inputQueue, cuts each into
 * slices of at most 262144 bytes, encrypts them through the FileSender, and puts the resulting
 * FileChunks on outputQueue. It leaves the loop when running is false at the top, or once the
 * file's status is READ and inputQueue is empty. It then sets status ENCRYPTED and queues an end
 * marker. Both queues block, so a full outputQueue holds this thread back.
 */
package com.zenlerio.jio.jiocore.nio.handler;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

class ChunkEncrypter implements Runnable {

    final FileSender sender;

    private final String fileName;

    private final BlockingQueue<ByteBuffer> inputQueue;

    private final BlockingQueue<FileChunk> outputQueue;

    private final long startNanos;

    ChunkEncrypter(final FileSender sender, final String fileName,
            final BlockingQueue<ByteBuffer> inputQueue,
            final BlockingQueue<FileChunk> outputQueue, final long start) {

        this.sender = sender;

        this.fileName = fileName;

        this.inputQueue = inputQueue;

        this.outputQueue = outputQueue;

        startNanos = start;
    }

    @Override
    public void run() {

        FileSender.log.debug("FileSender", "FilePartEncrypter: #"
                + sender.partNumber
                + " start encrypting");

        while (sender.running) {

            // get the next part from the file reading queue
            // or block for this part waiting to be read
            ByteBuffer partData = getNextPart();

            try {
                encryptPart(partData);
            } catch (Exception e) {
                FileSender.log.warn("FileSender",
                        "encryptPart PROBLEM "
                                + e.toString());
                e.printStackTrace();
                // The end marker still goes out, so the sender stops, but the file is not
                // reported as sent.
                sender.setStatus(fileName, "FAILED");
                enqueueSubPart(new FileChunk(sender));
                // Returns before ENCRYPTED is set, so the status stays FAILED.
                return;
            }

            // Checked only after a part is handled. While the status is not yet READ, the loop
            // goes back to take(), which blocks until another part arrives.
            if (allRead()) {
                break;
            }

        } // reading

        sender.setStatus(fileName, "ENCRYPTED");
        enqueueSubPart(new FileChunk(sender));
        FileSender.log.debug("FileSender", "FilePartEncrypter: #"
                + sender.partNumber
                + ", complete file encrypted after "
                + (System.nanoTime() - startNanos)
                + " nanosecs");
    }

    private ByteBuffer getNextPart() {
        ByteBuffer partData = null;
        try {
            // Returns null if interrupted; encryptPart skips a null part.
            partData = inputQueue.take();
        } catch (final InterruptedException e) {
            FileSender.log.warn("FileSender",
                    "FilePartEncrypter.getNextPart: interrupted");
        }
        return partData;
    }

    private void encryptPart(Object object) throws BadPaddingException,
            IllegalBlockSizeException {

        if (object != null) {
            final ByteBuffer partData = (ByteBuffer) object;
            // slice it and enqueue each slice for sending
            while (partData.hasRemaining()) {
                final FileChunk encrypted = encryptSlice(partData);

                if (encrypted != null) {
                    enqueueSubPart(encrypted);
                }
            }
        }
    }

    private boolean allRead() {
        // getStatus never returns null, so a file with no status reads as UNKNOWN here.
        return sender.getStatus(fileName).equals("READ") && this.inputQueue.isEmpty();
    }

    private FileChunk encryptSlice(final ByteBuffer partData)
            throws BadPaddingException, IllegalBlockSizeException {
        // For example, a 600000-byte part gives slices of 262144, 262144 and 75712 bytes.
        final byte[] sliceData = new byte[Math
                .min(partData.remaining(), 262144)];
        partData.get(sliceData);
        // The chunk records the plaintext slice length, while its data is the ciphertext.
        return sender.encryptChunk(sliceData);
    }

    private void enqueueSubPart(final FileChunk encrypted) {
        if (encrypted != null) {
            try {
                // Blocks while outputQueue is full. If put fails, the chunk is logged and not
                // queued.
                outputQueue.put(encrypted);
            } catch (final Exception e) {
                FileSender.log.warn("FileSender",
                        "FilePartEncrypter.queueSubPartForSending encryptPart FAILED "
                                + e.toString());
                e.printStackTrace();
            }
        }
    }
}
