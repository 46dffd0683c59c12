// Stand-in for the AllJoyn Java binding (org.alljoyn.bus), not the real library: only the members this app calls. No native bus behind it.
package org.alljoyn.bus;

/**
 * The connection of an application to the bus. This stand-in is never connected.
 */
public class BusAttachment {

    private final String applicationName;

    public BusAttachment(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * There is no bus and so no session: the timeout is left as it is.
     */
    public Status setLinkTimeout(int sessionId, Mutable.IntegerValue linkTimeout) {
        return Status.BUS_NOT_CONNECTED;
    }

    @Override
    public String toString() {
        return "BusAttachment(" + applicationName + ", not connected)";
    }
}
