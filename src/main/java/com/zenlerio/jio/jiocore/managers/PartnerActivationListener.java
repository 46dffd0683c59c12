package com.zenlerio.jio.jiocore.managers;

/**
 * Told by PartnerActivationManager when a tracked partner app is activated.
 */
public interface PartnerActivationListener {
    void onOfflineActivation(int appId, String mode);

    void onOfflineActivationStateChanged(String packageName, int state);

    void onStopRequested();
}
