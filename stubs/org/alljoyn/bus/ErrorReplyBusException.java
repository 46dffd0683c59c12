// Stand-in for the AllJoyn Java binding (org.alljoyn.bus), not the real library: only the members this app calls. No native bus behind it.
package org.alljoyn.bus;

/**
 * Raised when the remote side of a method call answers with an error reply.
 */
public class ErrorReplyBusException extends BusException {

    private final Status status;
    private final String name;
    private final String message;

    public ErrorReplyBusException(String name, String message) {
        super(name);
        this.status = Status.BUS_REPLY_IS_ERROR_MESSAGE;
        this.name = name;
        this.message = message;
    }

    public String getErrorName() {
        return name;
    }

    public String getErrorMessage() {
        return message;
    }

    public Status getErrorStatus() {
        return status;
    }
}
