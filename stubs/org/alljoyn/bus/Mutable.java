// Stand-in for the AllJoyn Java binding (org.alljoyn.bus), not the real library: only the members this app calls. No native bus behind it.
package org.alljoyn.bus;

/**
 * Holders for values that a bus call may change.
 */
public class Mutable {

    public static class IntegerValue {
        public int value;

        public IntegerValue(int value) {
            this.value = value;
        }
    }
}
