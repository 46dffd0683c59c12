/*
 * Marker interface that adds no members to the peer group listener interface it extends.
 */
package com.zenlerio.jio.jiocore.alljoyn;

public interface AllJoynCallback extends org.alljoyn.cops.peergroupmanager.PeerGroupListenerInterface {
}
