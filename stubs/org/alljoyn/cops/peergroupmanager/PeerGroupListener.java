// Stand-in for the AllJoyn peer group manager library (org.alljoyn.cops.peergroupmanager), not the real library: only the members this app calls. No native bus behind it.
package org.alljoyn.cops.peergroupmanager;

/**
 * Empty implementation of the callbacks, to be overridden where needed.
 */
public class PeerGroupListener implements PeerGroupListenerInterface {

    @Override
    public void foundAdvertisedName(String groupName, short transport) {
    }

    @Override
    public void lostAdvertisedName(String groupName, short transport) {
    }

    @Override
    public void groupLost(String groupName) {
    }

    @Override
    public void peerAdded(String peerId, String groupName, int numParticipants) {
    }

    @Override
    public void peerRemoved(String peerId, String groupName, int numParticipants) {
    }
}
