// Stand-in for the AllJoyn peer group manager library (org.alljoyn.cops.peergroupmanager), not the real library: only the members this app calls. No native bus behind it.
package org.alljoyn.cops.peergroupmanager;

import org.alljoyn.bus.BusObject;

/**
 * A bus object with the path it is exported under.
 */
public class BusObjectData {

    private final BusObject busObject;
    private final String objectPath;

    public BusObjectData(BusObject busObject, String objectPath) {
        this.busObject = busObject;
        this.objectPath = objectPath;
    }
}
