/*
 * Prepares Wi-Fi for a box scan on a background thread. It first turns off the hotspot if it is
 * on, then, when Wi-Fi is off, keeps asking for it to be switched on every two seconds until it
 * reports enabled or ten attempts have passed. The result is left in controller.mWifiEnabled,
 * which WifiStateReceiver also updates from broadcasts.
 */
package com.zenlerio.jio.switchapp.utils;

class EnableWifiRunnable implements Runnable
{
    private static final String TAG = "BoxNetworkController";

    final BoxNetworkController controller;

    EnableWifiRunnable(BoxNetworkController controller)
    {

        super();
        this.controller = controller;
    }

    @Override
    public void run()
    {
        HotspotNetworkController hotspotController = HotspotNetworkController.getInstance();
        if(hotspotController.isEnabled())
        {
            BoxNetworkController.logger.debug(TAG, "enable: need to turn off wifi hotspot");
            hotspotController.disable();
        }
        BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("enable: wifi hotspot is ").append(hotspotController.isEnabled() ? "NOT " : "").append("disabled").toString());
        // Taken after the hotspot step, so the elapsed times logged below cover only the Wi-Fi
        // enabling.
        long start = System.currentTimeMillis();
        controller.mWifiEnabled = controller.mWifiManager.isWifiEnabled();
        BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("enable: wifi is ").append(controller.mWifiEnabled ? "" : "NOT ").append("enabled").toString());
        // Nothing more is done when Wi-Fi is already on; the receiver's state broadcasts take over
        // from here.
        if(!controller.mWifiEnabled)
        {
            controller.mWifiManager.setWifiEnabled(false);
            BoxNetworkController.logger.debug(TAG, "enable: turn it off first, to force correct status");
            controller.mWifiEnabled = controller.mWifiManager.isWifiEnabled();
            BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("enable: mWifiEnabled now? ").append(controller.mWifiEnabled).toString());
            int count = 0;
            // The post-increment allows at most ten passes, each after a two-second sleep, so
            // about 20 seconds before giving up; the loop ends early once Wi-Fi reports enabled.
            while(!controller.mWifiEnabled && count++ < 10)
            {
                try
                {
                    Thread.sleep(2000L);
                }
                catch(InterruptedException e) { }
                controller.mWifiManager.setWifiEnabled(true);
                controller.mWifiEnabled = controller.mWifiManager.isWifiEnabled();
                // For example, on the third pass the log shows about 6.0 seconds plus the time
                // spent in the Wi-Fi calls.
                BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("enable: after ").append((float)(System.currentTimeMillis() - start) / 1000F).append("sec is wifi enabled? ").append(controller.mWifiEnabled).toString());
            }
        }
    }
}
