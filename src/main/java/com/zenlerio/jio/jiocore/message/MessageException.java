/*
 * Checked exception carrying a message. It is thrown here on parse, decryption and disk-space
 * failures.
 */
package com.zenlerio.jio.jiocore.message;

public class MessageException extends Exception {

    public MessageException(final String message) {
        super(message);
    }

}
