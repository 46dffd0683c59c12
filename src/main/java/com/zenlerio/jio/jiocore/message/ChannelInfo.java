/*
 * Holds a socket channel with two sizes, readSize and writeSize. All three are set at construction
 * and left public.
 */
package com.zenlerio.jio.jiocore.message;

import java.nio.channels.SocketChannel;

public class ChannelInfo {

    public SocketChannel channel;

    public int readSize;

    public int writeSize;

    public ChannelInfo(final SocketChannel chn, final int readSz,
                    final int writeSz) {
        channel = chn;
        readSize = readSz;
        writeSize = writeSz;
    }

}
