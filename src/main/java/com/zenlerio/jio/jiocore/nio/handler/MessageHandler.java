/*
 * Empty marker interface implemented by the queue, key-exchange and dispatch handlers; it declares
 * no methods.
 */
package com.zenlerio.jio.jiocore.nio.handler;

public interface MessageHandler {
}
