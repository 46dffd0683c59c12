/*
 * Reads a file from disk in 256 KiB chunks on its own thread and puts each chunk on a blocking
 * queue, ending with a zero-length buffer as an end marker. The owner's readFileChunk does the
 * read at a given offset, while this class keeps the offset and decides when to stop. The path's
 * status is set to STARTED before reading and to READ afterwards, whether the loop finished or
 * threw, so the consumer always gets the marker.
 */
package com.zenlerio.jio.jiocore.nio.handler;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

class FilePartReader implements Runnable {

    private final String filePath;
    /**
     * System.nanoTime() reference, used only for the elapsed time in the final log.
     */
    private final long startTime;
    private final BlockingQueue<ByteBuffer> buffers;
    final FileSender owner;

    FilePartReader(FileSender owner, String filePath, BlockingQueue buffers, long startTime) {
        this.owner = owner;
        this.filePath = filePath;
        this.buffers = buffers;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        owner.setStatus(filePath, "STARTED");
        File file = new File(filePath);
        // The length is taken once here, and the loop stops as soon as the offset reaches it.
        long length = file.length();
        FileSender.log.debug("FileSender", "FilePartReader: #" + owner.partNumber
            + ", start reading file " + file.getAbsolutePath() + " with " + length + " bytes");

        long consumed = 0L;
        try {
            // Only a chunk with bytes moves the offset forward. An empty chunk means the file
            // has become shorter, so reading stops there.
            while (consumed < length) {
                final ByteBuffer buffer = ByteBuffer
                    .allocate(262144);
                final ByteBuffer chunk = owner.readFileChunk(file, buffer, consumed);
                if (chunk.hasRemaining()) {
                    // put blocks while the queue is full, which keeps reading no faster than the
                    // consumer drains it.
                    buffers.put(chunk);
                    // The offset grows by the chunk's limit: for a 600000-byte file, two full
                    // chunks take it to 262144 and then 524288, and a last chunk with limit 75712
                    // brings it to 600000, ending the loop.
                    consumed += chunk.limit();
                } else {
                    break;
                }
            }
            owner.setStatus(filePath, "READ");
            // an empty buffer marks the end of the file
            buffers.put(ByteBuffer.allocate(0));
        } catch (Exception e) {
            FileSender.log.error("FileSender", "FilePartReader: #" + owner.partNumber
                + " PROBLEM " + e.toString());
            e.printStackTrace();
            // Any failure, including an interrupt during put, still marks the file READ and queues
            // the end marker so the consumer is not left waiting.
            owner.setStatus(filePath, "READ");
            try {
                // an empty buffer marks the end of the file
                buffers.put(ByteBuffer.allocate(0));
            } catch (InterruptedException ie) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
        // Logged on both the normal and the failure path, with the length taken before reading.
        FileSender.log.debug("FileSender", "FilePartReader: #" + owner.partNumber
            + " complete file (" + length + " bytes) read after "
            + (System.nanoTime() - startTime) + " nanosecs");

    }
}
