/*
 * Callback invoked with the id of the item whose time ran out.
 */
package com.zenlerio.jio.jiocore.discovery;

public interface TimeoutListener {
    void onTimeout(long id);
}
