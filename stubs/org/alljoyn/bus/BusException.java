// Stand-in for the AllJoyn Java binding (org.alljoyn.bus), not the real library: only the members this app calls. No native bus behind it.
package org.alljoyn.bus;

/**
 * Raised by a bus call that fails.
 */
public class BusException extends Exception {

    public BusException() {
        super();
    }

    public BusException(String msg) {
        super(msg);
    }
}
