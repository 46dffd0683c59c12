/*
 * Checked exception that only passes its detail message to Exception's constructor.
 */
package com.zenlerio.jio.jiocore.nio.handler;

public class ProtocolException2 extends Exception {

    public ProtocolException2(String detailMessage) {
        super(detailMessage);
    }
}
