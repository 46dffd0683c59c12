package com.zenlerio.jio.jiocore.utils;

import java.net.InetAddress;

public interface AddressCallback
{
    /**
     * Callback to be notified when the addresses are resolved.
     *
     * @param deviceAddr address for this device
     * @param broadcastAddr address to which to send a broadcast message
     */
    void onAddressesResolved(String deviceAddr, InetAddress broadcastAddr);
}
