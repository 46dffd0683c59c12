/*
 * Receives results of any type; offer replies pass an object, false or an exception.
 */
package com.zenlerio.jio.jiocore.managers;

public interface ResultCallback {
    abstract void onResult(Object... result);
}
