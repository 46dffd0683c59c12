/*
 * Takes FileChunk parts from a blocking queue on a pool thread and writes each to a socket channel
 * through the owner's listener, framed with a 4-byte header. The loop ends when isDone sees status
 * ENCRYPTED with an empty queue, when the status becomes FAILED, when a send throws, or when
 * owner.running is cleared. Only the isDone exit marks the file SENT and calls onFileSent, while
 * the slot release and the pool's taskFinished follow any exit of the loop. bytesSent, elapsed and
 * callback live on the owner and are updated here to report progress at most every 100 ms.
 */
package com.zenlerio.jio.jiocore.nio.handler;

import com.zenlerio.jio.jiocore.message.MessageException;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;

class FilePartSender implements Runnable {

    private final String filePath;

    private final long startTime;

    private final BlockingQueue partQueue;

    private final SocketChannel channel;

    final FileSender owner;

    FilePartSender(FileSender fileSender, SocketChannel channel, String filePath, BlockingQueue partQueue, long startTime) {
        this.owner = fileSender;
        this.channel = channel;
        this.filePath = filePath;
        this.partQueue = partQueue;
        this.startTime = startTime;
    }

    @Override
    public void run() {

        FileSender.log.debug("FileSender", "FilePartSender.run: #" + owner.partNumber + " start sending");
        Object part = null;
        int count = 0;
        boolean sent = false;
        // owner.running is checked before every send, so clearing it stops the sender after the
        // part in progress.
        while (owner.running) {
            // A new part is taken only after the previous one has been sent.
            if (part == null) {
                // A null from takeNextPart, after an interrupt, is skipped by sendPart and then
                // taken again on the next pass.
                part = takeNextPart();
            }
            // Counts send attempts, including the end marker.
            count++;
            try {
                sendPart(part);
                // Checked after each send, so the last part is written before the file counts as
                // sent.
                if (isDone()) {
                    sent = true;
                    break;
                }
                // A FAILED status ends the loop without marking the file SENT.
                if (owner.getStatus(filePath).equals("FAILED")) {
                    break;
                }
                part = null;
            } catch (IOException ioe) {
                FileSender.log.info("FileSender", "FAILED TO SEND PART .. WILL NOT RETRY .. " + ioe.toString());
                ioe.printStackTrace();
                break;
            } catch (MessageException e) {
                FileSender.log.info("FileSender", "FAILED TO SEND PART .. WILL NOT RETRY .. " + e.toString());
                e.printStackTrace();
                break;
            }
        }
        // The file is reported as sent only when all parts were sent; the remaining steps run
        // however the loop ends.
        if (sent) {
            owner.setStatus(filePath, "SENT");
            owner.listener.onFileSent(filePath);
        }
        owner.releaseSlot();
        FileSender.log.info("FileSender", "FilePartSender: #" + owner.partNumber + ", "
            + filePath + " sent in " + count + " parts after "
            + (System.nanoTime() - startTime) + " nanosecs");
        owner.threadPool.taskFinished();

    }

    /**
     * Both conditions are needed: status ENCRYPTED alone would end sending while parts are still
     * queued.
     */
    private boolean isDone() {
        return owner.getStatus(filePath).equals("ENCRYPTED")
            && partQueue.isEmpty();
    }

    private Object takeNextPart() {
        Object part = null;
        try {
            // Blocks until a part is available.
            part = partQueue.take();
        } catch (InterruptedException e) {
            // The method then returns null, which sendPart ignores.
            FileSender.log.info("FileSender", "FilePartSender.getNextEncPart: mEncPartQueue interrupted");
        }
        return part;
    }

    private void sendPart(Object part) throws MessageException, IOException {
        if (part != null) {
            FileChunk chunk = (FileChunk) part;
            // The end marker is never written to the channel, though the run loop still counts it
            // as an attempt.
            if (chunk.isEndMarker()) {
                FileSender.log.info("FileSender", "sendPart: got empty part will not send");
                return;
            }
            // Progress counts chunk.length, while the header and buffer size use the length of the
            // data array.
            final int partLen = chunk.length;
            byte[] partData = chunk.data;
            // header: payload length in the upper bits, message type 3 in the low byte
            final int length = (partData.length << 8) | 3;
            // Four extra bytes hold the int header, written big-endian by ByteBuffer's default
            // order.
            final ByteBuffer buffer = ByteBuffer.allocate(partData.length + 4);
            buffer.putInt(length);
            buffer.put(partData);
            ((Buffer) buffer).flip();

            owner.listener.send(channel, buffer);
            owner.bytesSent = owner.bytesSent + partLen;
            // Throttles progress reports to wall-clock gaps of more than 100 ms since the owner's
            // last report time.
            if (owner.callback != null && System.currentTimeMillis() - owner.elapsed > 100L) {
                owner.callback.onTimeout(owner.bytesSent);
                owner.elapsed = System.currentTimeMillis();
            }
        }
    }

}
