/*
 * Pairs a target channel with the bytes to write. A type 1 payload is sent as given; every other
 * type gets a 4-byte header of size and content type in front of the payload.
 */
package com.zenlerio.jio.jiocore.message;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class OutgoingPacket {

    public SocketChannel channel;

    public int type;

    public ByteBuffer buffer;

    public OutgoingPacket(final SocketChannel channel, final byte[] payload,
                    final int content, final int type) {
        this.channel = channel;
        this.type = type;
        buffer = wrapPayload(payload, content, type);
    }

    public void release() {
        channel = null;
        buffer = null;
    }

    private ByteBuffer wrapPayload(final byte[] payload, final int content,
                    final int type) {
        ByteBuffer bb;
        if (type == 1) {
            // wrap shares the caller's array rather than copying it, and the position is already
            // 0.
            bb = ByteBuffer.wrap(payload);
        } else {
            bb = allocateWithHeader(payload.length, content); // Room for the
                                                              // header and
                                                              // payload
            bb.put(payload);
            bb.flip();
        }
        return bb;
    }

    private ByteBuffer allocateWithHeader(final int size, final int typeInfo) {
        ByteBuffer buffer = ByteBuffer
                        .allocate(size + 4);
        // This is the layout MessageReader decodes. For example, 10 payload bytes with content 3
        // give header 0x00000A03. A size of 2^23 or more reaches the sign bit.
        buffer.putInt((size << 8) | typeInfo);
        return buffer;
    }

}
