/*
 * Receives either a failure reason or the outcome of a connection attempt.
 */
package com.zenlerio.jio.switchapp.utils;

public interface ConnectionListener {
  public void onFailure(String reason);
  public void onConnected(boolean status);
}
