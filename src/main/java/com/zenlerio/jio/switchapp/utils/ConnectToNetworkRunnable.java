/*
 * Connects to the box network on a background thread. It builds a WPA configuration for the target
 * SSID, reuses the id of a saved configuration with the same quoted SSID or adds a new one, then
 * asks testConnection whether that network is already connected. If connected, it records the
 * SSID, takes the Wi-Fi lock and signals the listener; otherwise it enables the network and hands
 * over to waitForNetworkConnection. If that enable request is refused, the listener is signalled
 * straight away.
 */
package com.zenlerio.jio.switchapp.utils;

import android.net.wifi.WifiConfiguration;

import java.util.Iterator;
import java.util.List;

class ConnectToNetworkRunnable implements Runnable
{
    private static final String TAG = "BoxNetworkController";

    final BoxNetworkController controller;
    final String targetSsid;
    final long startTime;

    ConnectToNetworkRunnable(BoxNetworkController boxnetwork, String s, long l)
    {
        super();
        controller = boxnetwork;
        targetSsid = s;
        startTime = l;
    }

    @Override
    public void run()
    {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        // Saved configurations keep SSIDs in quotes, so the target is quoted to compare equal at
        // the loop below; Box becomes "\"Box\"".
        wifiConfiguration.SSID = (new StringBuilder()).append("\"").append(targetSsid).append("\"").toString();
        wifiConfiguration.preSharedKey = "\"12345678\"";
        wifiConfiguration.status = 2;
        // Reset so an id left from an earlier attempt is never reused when no saved configuration
        // matches.
        controller.mNetworkId = -1;
        List list = controller.mWifiManager.getConfiguredNetworks();
        BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("connectToNetwork: there are ").append(list == null ? "NO" : Integer.valueOf(list.size())).append(" configured networks").toString());
        if(list != null)
        {
            for(Iterator iterator = list.iterator(); iterator.hasNext(); )
            {
                WifiConfiguration wc = (WifiConfiguration)iterator.next();
                BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("connectToNetwork: found ").append(wc.SSID).append(" / ").append(wc.networkId).toString());
                // The first saved configuration with an identical quoted SSID wins and its id is
                // reused instead of adding a duplicate.
                if(wifiConfiguration.SSID.equals(wc.SSID))
                {
                    controller.mNetworkId = wc.networkId;
                    BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("connectToNetwork: existing config mNetworkId=").append(controller.mNetworkId).toString());
                    break;
                }
            }

        }
        BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("connectToNetwork: mNetworkId=").append(controller.mNetworkId).toString());
        if(controller.mNetworkId < 0)
        {
            BoxNetworkController.logger.debug(TAG, "connectToNetwork: need to add this network");
            controller.mNetworkId = controller.mWifiManager.addNetwork(wifiConfiguration);
            BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("connectToNetwork: after adding new config mNetworkId=").append(controller.mNetworkId).toString());
        }
        try
        {
            // If testConnection throws, the assignment does not happen and mBoxWifiConnected keeps
            // its previous value for the check below.
            controller.mBoxWifiConnected = controller.testConnection(targetSsid);
        }
        catch(ConnectionException e)
        {
            BoxNetworkController.logger.warn(TAG, (new StringBuilder()).append("connectToNetwork: ").append(e.getMessage()).toString());
        }
        BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("connectToNetwork: are we connected to ").append(targetSsid).append("? ").append(controller.mBoxWifiConnected).toString());
        if(controller.mBoxWifiConnected)
        {
            controller.mConnectedSsid = targetSsid;
            controller.acquireWifiLock();
            controller.signalListener();
        } else
        {
            // With true as the second argument, the network is selected for connection and the
            // other saved networks are disabled.
            boolean success = controller.mWifiManager.enableNetwork(controller.mNetworkId, true);
            BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("connectToNetwork: ").append(targetSsid).append("[").append(controller.mNetworkId).append("] enable request made? ").append(success).toString());
            if(success)
                controller.waitForNetworkConnection(targetSsid, startTime);
            else
            {
                BoxNetworkController.logger.warn(TAG, "connectToNetwork: FAILED TO EXECUTE WIFI NETWORK CONNECT COMMAND");
                // mBoxWifiConnected is false on this path, so the listener is told the box is not
                // connected.
                controller.signalListener();
            }
        }
    }
}
