/*
 * Waits one second and then starts another Wi-Fi scan through the receiver's controller, so a
 * later scan-results broadcast reaches WifiStateReceiver again. An interrupted sleep only makes
 * the scan start sooner.
 */
package com.zenlerio.jio.switchapp.utils;

class ScanRestartRunnable implements Runnable
{
    private static final String TAG = "BoxNetworkController";

    final WifiStateReceiver receiver;

    @Override
    public void run()
    {
        try
        {
            Thread.sleep(1000L);
        }
        catch(InterruptedException e) { }
        BoxNetworkController.logger.debug(TAG, "mWifiBroadcastReceiver.onReceive: start scanning again");
        receiver.controller.mWifiManager.startScan();
    }

    ScanRestartRunnable(WifiStateReceiver wifistatereceiver)
    {

        super();
        receiver = wifistatereceiver;
    }
}
