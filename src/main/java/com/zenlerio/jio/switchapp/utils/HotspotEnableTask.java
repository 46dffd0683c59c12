/*
 * Runs on the thread that HotspotNetworkController.enable starts, and brings up an access point
 * with the given name and password. First it turns Wi-Fi off and tears down any hotspot that is
 * already running. It then logs the permission state and calls setWifiApEnabled on WifiManager by
 * reflection through the controller's helpers. After that it polls until the hotspot reports on.
 * Progress goes into the controller's static hotspotState, which cancel() also writes, and at the
 * end the task clears controller.enablingThread so that cancel() can stop waiting.
 */
package com.zenlerio.jio.switchapp.utils;

import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.provider.Settings;

import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.lang.reflect.Method;

/**
 * Holds the arguments of one enable() call and is run once, on its own thread.
 */
class HotspotEnableTask implements Runnable {

    final HotspotNetworkController controller;
    final String hotspotName;
    final String password;
    final NetworkStateCallback listener;
    /**
     * The System.currentTimeMillis value taken in enable() before the thread starts, so the
     * closing elapsed-time log also counts thread startup.
     */
    final long startTime;

    HotspotEnableTask(final HotspotNetworkController controller, final String hotspotName, final String password, final NetworkStateCallback listener, final long startTime) {
        this.controller = controller;
        this.hotspotName = hotspotName;
        this.password = password;
        this.listener = listener;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        HotspotNetworkController.log.debug("HotspotNetworkController", "enable.run: hotspotName=" + hotspotName + ", password=***");
        // Per getStateText, 12 reads as "HOTSPOT ENABLING", and the state stays there until one of
        // the branches below or waitForHotspotState replaces it.
        HotspotNetworkController.hotspotState = 12;

        /*
         * ensure WiFi is off before we start Jio HotSpot
         */
        if (controller.wifiManager.isWifiEnabled()) {
            HotspotNetworkController.log.debug("HotspotNetworkController", "enable.run: Wifi is ENABLED - will disable it");
            boolean wifiDisabled = controller.wifiManager.setWifiEnabled(false);
            HotspotNetworkController.log.debug("HotspotNetworkController", "enable.run: Wifi is now disabled? " + wifiDisabled);
        }

        // isHotspotEnabled returns true when isWifiApEnabled cannot be found or invoked, so on
        // such devices disable() is always attempted here.
        if (controller.isHotspotEnabled()) {
            HotspotNetworkController.log.debug("HotspotNetworkController", "enable.run: a HotSpot is ENABLED - will disable it before starting again");
            controller.disable();
        }

        boolean isEnabled = false;

        int changeNetworkStateAccess = android.support.v4.content.ContextCompat.checkSelfPermission(JioSwitchApplication.getAppContext(), android.Manifest.permission.CHANGE_NETWORK_STATE);
        HotspotNetworkController.log.warn("HotspotNetworkController", "enable: hasPermission to CHANGE_NETWORK_STATE? " + (changeNetworkStateAccess == PackageManager.PERMISSION_GRANTED ? "YES" : "NO"));

        // Check Write Settings
        int writeAccess = android.support.v4.content.ContextCompat.checkSelfPermission(JioSwitchApplication.getAppContext(), android.Manifest.permission.WRITE_SETTINGS);
        HotspotNetworkController.log.warn("HotspotNetworkController", "enable: hasPermission to WRITE_SETTINGS? " + (writeAccess == PackageManager.PERMISSION_GRANTED ? "YES" : "NO"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            HotspotNetworkController.log.warn("HotspotNetworkController", "enable: Settings.System.canWrite(this)? " + Settings.System.canWrite(JioSwitchApplication.getAppContext()));
        }

        // A null result means WifiManager exposes no public method with exactly this signature,
        // and the task ends in state 14 (FAILED) below.
        final Method method = controller.findMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        if (method != null) {
            // The state is checked again after the disable() above; if the old hotspot is still
            // on, the else branch reports it as enabled (13) without applying the new name or
            // password.
            isEnabled = controller.isHotspotEnabled();
            HotspotNetworkController.log.info("HotspotNetworkController", "enable: AP currently enabled? " + isEnabled);

            if (!isEnabled) {
                final boolean withPassword = true;
                // The name and password go in as given, without the quotes that connect() adds for
                // a client configuration.
                final WifiConfiguration netConfig = controller.createWifiConfiguration(hotspotName, password, withPassword);

                // The default is false, so a reflection failure or a non-Boolean result counts as
                // the call failing. On success, waitForHotspotState polls once a second, up to 200
                // times. It calls onHotspotChanged for each poll that is still off, and it sets
                // hotspotState to 13, 14, or 21 when interrupted during cancel.
                if (controller.invokeBooleanMethod(method, false, netConfig, true)) {
                    isEnabled = controller.waitForHotspotState(listener, true);

                    HotspotNetworkController.log.info("HotspotNetworkController", "enable: setWifiApEnabled - ENABLED? " + (isEnabled ? "YES" : "NO") + ", hotspot name=" + hotspotName + ", password=***");
                } else {
                    HotspotNetworkController.log.warn("HotspotNetworkController", "enable: setWifiApEnabled - FAILED");
                    HotspotNetworkController.hotspotState = 14;
                }
            } else {
                HotspotNetworkController.log.warn("HotspotNetworkController", "enable: setWifiApEnabled - ENABLED");
                HotspotNetworkController.hotspotState = 13;
            }
        } else {
            HotspotNetworkController.log.warn("HotspotNetworkController", "HOTSPOT CONTROL NOT SUPPORTED ON THIS DEVICE");
            HotspotNetworkController.hotspotState = 14;
        }

        HotspotNetworkController.log.debug("HotspotNetworkController", "enable: " + HotspotNetworkController.getStateText());

        // States 20 and 21 come from cancel(), which itself calls listener.onStopped. The listener
        // therefore gets either onStopped from there or onConnectionChanged from here.
        if (!(HotspotNetworkController.hotspotState == 20 || HotspotNetworkController.hotspotState == 21)) {
            // make our state public
            this.listener.onConnectionChanged(isEnabled);
        }

        // cancel() waits in a loop until this field is null or the thread's interrupt flag is set,
        // so clearing it here releases that wait.
        controller.enablingThread = null;

        final long elaps = System.currentTimeMillis() - startTime;
        // For example, an elapsed time of 2500 ms is logged as 2.5 seconds.
        final float sec = elaps / 1000.0F;

        HotspotNetworkController.log.debug("HotspotNetworkController", "enable done: AFTER " + sec + "Sec HOTSPOT " + hotspotName + "/***" + " IS " + (isEnabled ? "" : "NOT ") + "ENABLED");
    }
}
