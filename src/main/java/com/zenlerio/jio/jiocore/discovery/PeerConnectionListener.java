/*
 * Callback pair for a peer's connection opening and closing, each passing the peer and the socket
 * channel concerned.
 */
package com.zenlerio.jio.jiocore.discovery;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;

import java.nio.channels.SocketChannel;

public interface PeerConnectionListener {

    void onPeerConnected(JioPeerDevice peer, SocketChannel fromChannel);

    void onPeerDisconnected(JioPeerDevice peer, SocketChannel fromChannel);

}
