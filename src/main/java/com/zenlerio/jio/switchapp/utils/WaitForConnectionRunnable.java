/*
 * Polling body run on the thread that waitForNetworkConnection stores in controller.mEnableThread;
 * the interrupt check goes through that field. Each connected result writes mBoxWifiConnected and,
 * on success, mConnectedSsid, and during the wait Wi-Fi is switched off and on at growing loop
 * counts. It finishes with acquireWifiLock and signalListener, so the wifi lock is only taken when
 * the last test succeeded.
 */
package com.zenlerio.jio.switchapp.utils;

/**
 * Polls testConnection every 250 ms, up to 100 times (about 25 s plus test time). It stops on
 * connection, on interruption of mEnableThread or after two ConnectionExceptions. The listener is
 * always signalled at the end.
 */
class WaitForConnectionRunnable implements Runnable
{
    private static final String TAG = "BoxNetworkController";

    final BoxNetworkController controller;
    final String targetSsid;
    final long   startTime;

    @Override
    public void run()
    {
        BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("waitForNetworkConnection(").append(targetSsid).append(",").append(startTime).append(") interrupted? ").append(controller.mEnableThread.isInterrupted()).toString());
        int failure = 0;
        // Toggle interval counted in passes; at 250 ms a pass, the first toggle comes after 40
        // passes, about ten seconds.
        int delay = 40;
        int loop = 0;
        // The post-increment means the body runs with loop from 1 to 100, so a check like loop <
        // 100 is false only on the last pass.
        while(loop++ < 100 && !controller.mEnableThread.isInterrupted())
        {
            try
            {
                // If testConnection throws, mBoxWifiConnected keeps its value from the previous
                // pass.
                controller.mBoxWifiConnected = controller.testConnection(targetSsid);
                BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("waitForNetworkConnection: ").append(targetSsid).append("[").append(controller.mNetworkId).append("] mBoxWifiConnected? ").append(controller.mBoxWifiConnected).toString());
                if(controller.mBoxWifiConnected)
                {
                    controller.mConnectedSsid = targetSsid;
                    break;
                }
            }
            catch(ConnectionException e)
            {
                failure++;
                BoxNetworkController.logger.warn(TAG, (new StringBuilder()).append("waitForNetworkConnection: failed ").append(failure).append(" times: ").append(e.getMessage()).toString());
            }
            // Failures are counted over the whole wait, not in a row, so any two
            // ConnectionExceptions end it.
            if(failure >= 2)
                break;
            // periodically toggle wifi off and on, with a growing interval
            if(loop % delay == 0)
                if(controller.mWifiManager.isWifiEnabled() && loop < 100)
                {
                    // This branch runs when loop is a multiple of delay, Wi-Fi is on and this is
                    // not the last pass. Trace: at loop 40 Wi-Fi is on, so it is switched off and
                    // delay becomes 60; at loop 60 it is off, so the other branch switches it on
                    // and delay becomes 100.
                    BoxNetworkController.logger.debug(TAG, "waitForNetworkConnection: Wifi is ENABLED - will disable it, wait and enable again");
                    boolean disabled = controller.mWifiManager.setWifiEnabled(false);
                    BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("waitForNetworkConnection: Wifi is now disabled? ").append(disabled).toString());
                    delay += 20;
                } else
                {
                    // Also reached at loop 100 whenever 100 is a multiple of delay, because loop <
                    // 100 fails there, so the final toggle always asks for Wi-Fi on.
                    boolean enabled = controller.mWifiManager.setWifiEnabled(true);
                    BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("waitForNetworkConnection: Wifi is now enabled? ").append(enabled).toString());
                    delay += 40;
                }
            BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append("waitForNetworkConnection: ").append(loop).append(" waiting for connection").toString());
            try
            {
                Thread.sleep(250L);
            }
            catch(InterruptedException e) { }
        }
        // The elapsed time starts at connectToNetwork's timestamp, so it also covers the
        // configuration lookup and the first test.
        BoxNetworkController.logger.debug(TAG, (new StringBuilder()).append(targetSsid).append(controller.mBoxWifiConnected ? "" : " NOT").append(" connected after ").append((float)(System.currentTimeMillis() - startTime) / 1000F).append("sec").toString());
        controller.acquireWifiLock();
        controller.signalListener();
    }

    WaitForConnectionRunnable(BoxNetworkController boxnetwork, String s, long l)
    {
        super();
        controller = boxnetwork;
        targetSsid = s;
        startTime = l;
    }
}
