/*
 * Receives the dialog's answer: the SSID and the password, or two nulls when the user cancelled.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

public interface WifiPasswordListener {
    void onPasswordEntered(String ssid, String password);
}
