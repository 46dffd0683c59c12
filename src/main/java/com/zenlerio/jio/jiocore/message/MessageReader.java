/*
 * Splits a byte stream into MessageParts. Each part starts with a 4-byte header giving size and
 * type, followed by size body bytes. feed may be called repeatedly with arbitrary fragments: a
 * part left unfinished in currentPart keeps collecting on the next call. Completed parts are
 * appended to messages in arrival order.
 */
package com.zenlerio.jio.jiocore.message;

import com.zenlerio.jio.jiocore.utils.Logger;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class MessageReader {

    private static final Logger log = Logger.getInstance();

    private MessagePart currentPart;

    public List<MessagePart> messages = new LinkedList<MessagePart>();

    public MessageReader() {
        super();
    }

    public boolean isPartInProgress() {
        return currentPart != null;
    }

    public void feed(final ByteBuffer buffer) throws MessageException {

        while (buffer.hasRemaining()) {
            if (currentPart == null) {
                currentPart = startNewPart(buffer);

                if (currentPart == null) {
                    // A bad header, or fewer than four bytes left, ends this call. Any bytes after
                    // the header stay unread in the buffer.
                    return;
                }
            }

            currentPart.append(buffer);

            // A part fills only when exactly its declared size has been appended. A size of 0 is
            // full at once and completes with an empty body.
            if (currentPart.isFull()) {
                currentPart.complete();
                messages.add(currentPart);
                currentPart = null;
            }
        }
    }

    private MessagePart startNewPart(final ByteBuffer buffer) {
        MessagePart part = null;
        try {
            // header: size in the upper bits, type in the lowest four bits
            int header = buffer.getInt();
            // For example, header 0x00000A02 gives size 10 and type 2. Bits 4 to 7 are ignored,
            // and the arithmetic shift turns a set top bit into a negative size.
            int size = header >> 8;
            int type = header & 0xf;
            if (size < 0) {
                log.warn("IncomingMessage",
                                "initNewMessagePart: invalid message size "
                                                + size);
            } else if (!isValidType(type)) {
                log.warn("IncomingMessage",
                                "initNewMessagePart: invalid message type "
                                                + type);
            } else {
                part = new MessagePart(size, type);
            }

        } catch (final Exception e) {
            log.warn("IncomingMessage", "initNewMessagePart: PROBLEM with "
                            + buffer + ": " + e.toString());
        }

        return part;
    }

    private boolean isValidType(final int type) {
        return type == 2
                        || type == 3
                        || type == 1
                        || type == 4;
    }

}
