/*
 * Checked exception, thrown by connection tests, that carries only a message.
 */
package com.zenlerio.jio.switchapp.utils;

public class ConnectionException extends Exception {
  public ConnectionException(String message) {
    super(message);
  }
}
