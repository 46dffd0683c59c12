/*
 * Connects this device to the peer found under peerKey, with the device's first IMEI as its
 * identity. If that peer is already the connected device, the listener is told the peer was
 * removed and no connection is made. When a collaborator is missing or any step throws,
 * onPeerDeviceRemoved is called with null instead.
 */
package com.zenlerio.jio.jiocore.discovery;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;

class JoinGroupTask implements Runnable {
    final JioDiscoveryService service;
    final String peerKey;
    JoinGroupTask(JioDiscoveryService service, String peerKey) {
        this.service = service;
        this.peerKey = peerKey;
    }
    @Override
    public void run() {
        // Both are read when the task runs, so if either is null at that moment the listener gets
        // a null removal and nothing is connected.
        if (service.broadcastServer != null && service.channelController != null) {
            JioPeerDevice peer;
            try {
                peer = service.broadcastServer.getPeerDevice(peerKey);
                JioDiscoveryService.log.debug("JioDiscoveryService", "joinGroup: peer="+peer);
                // Compares against the currently connected device; only a peer that is both
                // connected and equal to it counts as already joined.
                if (peer.isConnected() && peer.equals(service.connectedDevice)) {
                    JioDiscoveryService.log.info("JioDiscoveryService", "joinGroup: ALREADY CONNECTED");
                    service.discoveryListener.onPeerDeviceRemoved(peer);
                    return;
                }
                JioDiscoveryService.log.debug("JioDiscoveryService", "joinGroup: connect "+service.myDevice.getImeiAt(0)+" with "+peer.getDisplayName()+" peer @ ip "+peer.getIpAddress());
                service.channelController.connectToDevice(service.myDevice.getImeiAt(0), peer);
                JioDiscoveryService.log.debug("JioDiscoveryService", "joinGroup: connecting to peer?");
            } catch (Exception e) {
                JioDiscoveryService.log.warn("JioDiscoveryService", "joinGroup: PROBLEM "+e.toString());
                service.discoveryListener.onPeerDeviceRemoved(null);
                e.printStackTrace();
            }
        } else {
            JioDiscoveryService.log.warn("JioDiscoveryService", "joinGroup: can not connect to "+peerKey+": mBroadcastServer="+service.broadcastServer+", mChannelController="+service.channelController);
            service.discoveryListener.onPeerDeviceRemoved(null);
        }
    }
}
