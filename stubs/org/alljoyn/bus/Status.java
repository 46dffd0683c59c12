// Stand-in for the AllJoyn Java binding (org.alljoyn.bus), not the real library: only the members this app calls. No native bus behind it.
package org.alljoyn.bus;

/**
 * Result codes of bus operations.
 */
public enum Status {
    OK,
    FAIL,
    BUS_NOT_CONNECTED,
    BUS_REPLY_IS_ERROR_MESSAGE,
    ALLJOYN_JOINSESSION_REPLY_ALREADY_JOINED,
    ALLJOYN_JOINSESSION_REPLY_UNREACHABLE
}
