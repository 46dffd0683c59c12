// Stand-in for the AllJoyn Java binding (org.alljoyn.bus), not the real library: only the members this app calls. No native bus behind it.
package org.alljoyn.bus;

/**
 * Marks an object that can be exported on the bus.
 */
public interface BusObject {
}
