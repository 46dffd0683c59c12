/*
 * Deletes from WifiManager's saved networks every configuration whose SSID passes
 * HotspotNetworkController.isSsidValid, using the controller's wifiManager. removeHotspotNetworks
 * runs it on a new thread. A null list of configurations is logged and nothing is removed; each
 * removeNetwork result is logged, not returned.
 */
package com.zenlerio.jio.switchapp.utils;

import android.net.wifi.WifiConfiguration;

import java.util.List;

class HotspotNetworkRemover implements Runnable {

    final HotspotNetworkController controller;

    HotspotNetworkRemover(final HotspotNetworkController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        boolean successful = false;
        final List<WifiConfiguration> configuredNetworks = controller.wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            HotspotNetworkController.log.debug("HotspotNetworkController", "removeHotspotNetworks: no configured networks");
        } else {
            for (final WifiConfiguration configuration : configuredNetworks) {
                // Saved SSIDs are normally quoted, and isSsidValid strips the quotes before
                // matching the application's hotspot pattern.
                if (HotspotNetworkController.isSsidValid(configuration.SSID)) {
                    HotspotNetworkController.log.debug("HotspotNetworkController", "removeHotspotNetworks: " + configuration.SSID + " / " + configuration.networkId);
                    successful = controller.wifiManager.removeNetwork(configuration.networkId);
                    HotspotNetworkController.log.warn("HotspotNetworkController", "removeHotspotNetworks: " + configuration.SSID + " was removed? " + (successful ? "YES" : "NO"));
                }
            }
        }
    }
}
