/*
 * Collects one message body of a fixed size from incoming bytes. On complete it turns the body
 * into payload: types 1 and 4 are kept as read, and every other type is decrypted with the shared
 * CipherManager.
 */
package com.zenlerio.jio.jiocore.message;

import com.zenlerio.jio.jiocore.discovery.CipherManager;

import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class MessagePart {

    public byte[] payload;

    private final CipherManager cipher = CipherManager.getInstance();

    public ByteBuffer buffer;

    public int type;

    public MessagePart(final int size, final int typ) {
        buffer = ByteBuffer.allocate(size);
        type = typ;
    }

    public boolean isFull() {
        return !buffer.hasRemaining();
    }

    public void append(final ByteBuffer data) {
        // Copies only what still fits; bytes beyond this part stay in data for the next part.
        if (data.remaining() <= buffer.remaining()) {
            buffer.put(data);
        } else {
            final byte[] remainingBytes = new byte[buffer.remaining()];
            data.get(remainingBytes);
            buffer.put(remainingBytes);
        }
    }

    public void complete() throws MessageException {
        buffer.flip();
        switch (type) {
            // these types are not encrypted
            case 1:
            case 4:
                // The whole backing array, sized at construction, becomes the payload.
                payload = buffer.array();
                break;
            default:
                payload = decrypt(buffer);
                break;
        }
        // With the buffer dropped, append and isFull must not be called after complete.
        buffer = null;
    }

    private byte[] decrypt(final ByteBuffer buffer) throws MessageException {
        try {
            return cipher.decrypt(buffer);
        } catch (BadPaddingException | IllegalBlockSizeException bpe) {
            bpe.printStackTrace();
            throw new MessageException(bpe.getMessage());
        }
    }
}
