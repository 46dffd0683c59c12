/*
 * Walks the saved Wi-Fi configurations and removes, by network id, each one whose SSID passes both
 * matchesSsid checks below, logging whether each removal succeeded. When the Wi-Fi service returns
 * no list, that is only logged.
 */
package com.zenlerio.jio.switchapp.utils;

import android.net.wifi.WifiConfiguration;

import java.util.List;

class RemoveBoxNetworksRunnable implements Runnable
{
    private static final String TAG = "BoxNetworkController";

    final BoxNetworkController controller;
    final String targetSsid;

    @Override
    public void run()
    {
        List<WifiConfiguration> list = controller.mWifiManager.getConfiguredNetworks();
        if(list == null)
            BoxNetworkController.logger.debug(TAG, "removeBoxNetworks: no configured networks");
        else
        {
            for(WifiConfiguration wc : list)
            {
                // The null check comes first because matchesSsid calls replace on the SSID and
                // cannot take null.
                if(wc.SSID != null && !BoxNetworkController.matchesSsid(wc.SSID, targetSsid) && BoxNetworkController.matchesSsid(wc.SSID))
                {
                    BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("removeBoxNetworks: ").append(wc.SSID).append(" / ").append(wc.networkId).toString());
                    // The result of removeNetwork is only logged; a failed removal is not retried.
                    boolean removed = controller.mWifiManager.removeNetwork(wc.networkId);
                    BoxNetworkController.logger.warn(TAG, (new StringBuilder()).append("removeBoxNetworks: ").append(wc.SSID).append(" was removed? ").append(removed ? "YES" : "NO").toString());
                }
            }

        }
    }

    /**
     * The preferred SSID may be null, in which case the two-argument matchesSsid falls back to the
     * box pattern alone.
     */
    RemoveBoxNetworksRunnable(BoxNetworkController boxnetwork, String s)
    {

        super();
        controller = boxnetwork;
        targetSsid = s;
    }
}
