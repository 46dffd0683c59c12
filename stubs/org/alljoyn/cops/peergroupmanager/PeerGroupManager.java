// Stand-in for the AllJoyn peer group manager library (org.alljoyn.cops.peergroupmanager), not the real library: only the members this app calls. No native bus behind it: it finds,
// hosts and joins no group, so every group operation answers BUS_NOT_CONNECTED and every list is empty.
package org.alljoyn.cops.peergroupmanager;

import java.util.ArrayList;

import org.alljoyn.bus.AuthListener;
import org.alljoyn.bus.BusAttachment;
import org.alljoyn.bus.Status;

/**
 * Creates, advertises and joins peer groups (sessions) and gives access to the bus objects of
 * their peers.
 */
public class PeerGroupManager {

    private final BusAttachment busAttachment;
    private short sessionPort;

    public PeerGroupManager(String groupPrefix, PeerGroupListenerInterface peerGroupListener,
            AuthListener authListener, String authMechanisms, String keyStoreFileName,
            ArrayList<BusObjectData> busObjects) {
        this.busAttachment = new BusAttachment(groupPrefix);
    }

    public Status registerSignalHandlers(Object classWithSignalHandlers) {
        return Status.BUS_NOT_CONNECTED;
    }

    /**
     * Called by the app once after construction; its real name is unknown, kept as the app calls it.
     */
    public void h() {
    }

    /**
     * Called by the app once after construction; its real name is unknown, kept as the app calls it.
     */
    public void a(boolean flag) {
    }

    public void cleanup() {
    }

    public Status createGroup(String groupName) {
        return Status.BUS_NOT_CONNECTED;
    }

    public Status destroyGroup(String groupName) {
        return Status.BUS_NOT_CONNECTED;
    }

    public Status joinGroup(String groupName) {
        return Status.BUS_NOT_CONNECTED;
    }

    public Status leaveGroup(String groupName) {
        return Status.BUS_NOT_CONNECTED;
    }

    public Status unlockGroup(String groupName) {
        return Status.BUS_NOT_CONNECTED;
    }

    public ArrayList<String> listFoundGroups() {
        return new ArrayList<String>();
    }

    public ArrayList<String> listHostedGroups() {
        return new ArrayList<String>();
    }

    public ArrayList<String> listJoinedGroups() {
        return new ArrayList<String>();
    }

    public ArrayList<String> getPeers(String groupName) {
        return new ArrayList<String>();
    }

    public int getNumPeers(String groupName) {
        return 0;
    }

    public String getMyPeerId() {
        return null;
    }

    public String getGUID() {
        return null;
    }

    public String getSenderPeerId() {
        return null;
    }

    public String getGroupHostPeerId(String groupName) {
        return null;
    }

    /**
     * -1: no session for the group.
     */
    public int getSessionId(String groupName) {
        return -1;
    }

    public void setSessionPort(short sessionPort) {
        this.sessionPort = sessionPort;
    }

    public BusAttachment getBusAttachment() {
        return busAttachment;
    }

    /**
     * No peer is ever reachable, so there is no proxy: null.
     */
    public <T> T getRemoteObjectInterface(String peerId, String groupName, String objectPath, Class<T> iface) {
        return null;
    }
}
