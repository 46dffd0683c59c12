package com.zenlerio.jio.jiocore.nio.handler;

/**
 * An encrypted slice of a file part; a length of -1 marks the end of the file.
 */
class FileChunk {
    final FileSender owner;

    int length;

    byte[] data;

    FileChunk(final FileSender owner) {
        this.owner = owner;
        this.length = -1;
    }

    FileChunk(final FileSender owner, final int subPartLength, final byte[] bytes) {
        this.owner = owner;
        this.length = subPartLength;
        this.data = bytes;
    }

    boolean isEndMarker() {
        return this.length == -1;
    }
}
