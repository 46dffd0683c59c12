/*
 * Callback for a file receipt: either error text, or progress with a completion flag.
 */
package com.zenlerio.jio.jiocore.message;

public interface ReceiveListener {
    void onError(final String message);

    void onProgress(final boolean finished, final long currentLength);
}
