/*
 * Callback for hotspot state changes, connection changes and a stop event.
 */
package com.zenlerio.jio.switchapp.utils;

public interface NetworkStateCallback {
  public void onHotspotChanged(boolean enabled);
  public void onConnectionChanged(boolean connected);

  public void onStopped();
}
