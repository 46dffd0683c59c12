/*
 * Declares two callbacks, each given one peer device, that the engine passes on to its transports.
 */
package com.zenlerio.jio.jiocore;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;

public abstract interface PeerDeviceListener
{
  public abstract void onPeerDeviceAdded(JioPeerDevice device);

  public abstract void onPeerDeviceRemoved(JioPeerDevice device);
}
