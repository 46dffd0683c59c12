/*
 * A File on disk that is filled by successive appends until its length equals the size announced
 * up front. Each appendData opens the file in append mode, writes one buffer, and updates the byte
 * count and write time. It then reports progress, or any error, to an optional listener instead of
 * throwing.
 */
package com.zenlerio.jio.jiocore.message;

import android.util.Log;

import com.zenlerio.jio.jiocore.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class ReceivedFile extends File {

    public final String fileName;

    public final long expectedSize;

    private long bytesWritten = 0;

    private ReceiveListener listener;

    private static final Logger log = Logger.getInstance();

    private long startTime;

    private long lastWriteTime;

    public ReceivedFile(final File location, final String name,
                    final long size) {
        super(location, name);
        fileName = name;
        expectedSize = size;
        startTime = System.currentTimeMillis();
        final File parentDirectory = getParentFile();
        if (!parentDirectory.isDirectory()) {
            parentDirectory.mkdirs();
        }
        // Deleting any older file means appends start from an empty file, so length() tracks only
        // this transfer.
        if (exists()) {
            Log.e("MediaFile", getAbsolutePath() + " exists, will delete");
            delete();
        }
    }

    public String summary() {
        // lastWriteTime stays 0 until the first append. A zero duration makes the last figure
        // divide by zero, giving Infinity or NaN.
        final long duration = lastWriteTime - startTime;
        return String
                        .format("%.2f MB in %.2f Sec (%.1f MB/Sec)",
                                        (double) bytesWritten
                                                        / (double) (1024 * 1024),
                                        (double) duration / (double) 1000f,
                                        (double) bytesWritten
                                                        / (duration * 1024.0));
    }

    public boolean isComplete() {
        // This is an exact match on the disk length, so a file that grows past expectedSize never
        // counts as complete.
        return length() == expectedSize;
    }

    public void appendData(final ByteBuffer data) {

        FileOutputStream fos = null;
        try {
            // Opened with append true, so each call writes after the bytes already on disk.
            fos = new FileOutputStream(this, true);
            final FileChannel f = fos.getChannel();
            final int bytesAppended = f.write(data);
            f.close();
            bytesWritten += bytesAppended;
            if (listener != null) {
                // Progress reports the length on disk, not bytesWritten.
                listener.onProgress(isComplete(), length());
            }
        } catch (final Exception e) {
            Log.e("MediaFile",
                            "save: PROBLEM " + getAbsolutePath() + " >> "
                                            + e.toString());
            if (listener != null) {
                listener.onError("FILE " + getAbsolutePath()
                                + " PROBLEM SAVING >> " + e.toString());
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (final IOException ie) {
                    // nothing to do
                }
            }
        }
        // Set even when the write failed.
        lastWriteTime = System.currentTimeMillis();
    }
}
