// Stand-in for the AllJoyn peer group manager library (org.alljoyn.cops.peergroupmanager), not the real library: only the members this app calls. No native bus behind it.
package org.alljoyn.cops.peergroupmanager;

/**
 * Callbacks of the peer group manager.
 */
public interface PeerGroupListenerInterface {

    void foundAdvertisedName(String groupName, short transport);

    void lostAdvertisedName(String groupName, short transport);

    void groupLost(String groupName);

    void peerAdded(String peerId, String groupName, int numParticipants);

    void peerRemoved(String peerId, String groupName, int numParticipants);
}
