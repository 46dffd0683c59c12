/*
 * Controls the device's Wi-Fi access point and its client connections through WifiManager and
 * ConnectivityManager. The access-point calls isWifiApEnabled, setWifiApEnabled and
 * getWifiApConfiguration are looked up by name with findMethod. They are run through invokeMethod
 * and invokeBooleanMethod, which turn a missing method or a failed call into null or a default
 * value instead of an exception. Enabling runs on a HotspotEnableTask thread, removing saved
 * hotspot networks runs on a HotspotNetworkRemover thread, and connecting hands the wait to a
 * NetworkConnectionWaiter on ThreadManager. Progress is kept in the static hotspotState code;
 * getStateText renders it, and enable(), the task and cancel() coordinate through enablingThread.
 */
package com.zenlerio.jio.switchapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.jiocore.utils.ThreadManager;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class HotspotNetworkController {
    static final Logger log;
    private static final Pattern ipMacPattern;
    /**
     * The codes, per getStateText, are 10 disabling, 11 disabled, 12 enabling, 13 enabled, 14
     * failed, 20 cancelling and 21 cancelled. Any other value, including the initial 0, reads as
     * "UNKNOWN". The enabling thread, cancel(), isEnabled, waitForHotspotState and testConnection
     * all write it.
     */
    static int hotspotState;
    private ConnectivityManager connectivityManager;
    WifiManager wifiManager;
    /**
     * Set by enable(), set to null by HotspotEnableTask at the end of run(), and polled by
     * cancel(). A second enable() overwrites it without interrupting the earlier thread.
     */
    Thread enablingThread;
    /**
     * The supplicant state seen by the previous testConnection call, which lets a handshake
     * followed by a drop be detected across successive calls.
     */
    private SupplicantState supplicantState;

    static {
        log = Logger.getInstance();
        ipMacPattern = Pattern.compile("^(\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}).*?\\s+(..:..:..:..:..:..)\\s+.*");
    }

    /**
     * Both services come from the application context, so JioSwitchApplication.getAppContext must
     * already return a context when this constructor runs.
     */
    HotspotNetworkController() {
        final Context context = JioSwitchApplication.getAppContext();
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    }

    static public boolean hasFailed() {
        // Only state 14 counts as failed; cancelled (21) or unknown states return false.
        final boolean hasFailed = hotspotState == 14;
        log.debug("HotspotNetworkController", "hasFailed? has hotspot creation failed on in this device? " + (hasFailed ? "YES" : "NO"));
        return hasFailed;
    }

    public static HotspotNetworkController getInstance() {
        return ControllerHolder.controller;
    }

    /**
     * Unlike isHotspotEnabled, a missing method or failed call gives false here. A true result
     * also records state 13, while false leaves hotspotState as it was.
     */
    public boolean isEnabled() {
        boolean enabled = false;
        final Method method = findMethod("isWifiApEnabled");
        if (method != null) {
            enabled = invokeBooleanMethod(method, false);
            log.debug("HotspotNetworkController", "isEnabled: is hotspot on in this device? " + (enabled ? "YES" : "NO"));
        }
        if (enabled) {
            hotspotState = 13;
        }
        return enabled;
    }

    /**
     * enable Jio hotspot.
     *
     * @param hotspotName - the hotspot name
     * @param password    - the hotspot password
     * @param listener    - the state callback
     */
    public void enable(final String hotspotName, final String password, final NetworkStateCallback listener) {
        final long ts = System.currentTimeMillis();
        log.debug("HotspotNetworkController", "enable: listener=" + listener + ", mEnablingThread=" + enablingThread);
        // Each call starts a new thread and returns at once; results reach the listener from the
        // task through onHotspotChanged and onConnectionChanged.
        enablingThread = new Thread(new HotspotEnableTask(this, hotspotName, password, listener, ts));
        enablingThread.setName("HOTSPOT ENABLING");
        enablingThread.start();
    }

    public void cancel(final NetworkStateCallback listener) {
        log.warn("HotspotNetworkController", "cancel listener=" + listener + ", mEnablingThread=" + enablingThread);

        // Set before the interrupt so that an interrupted waitForHotspotState turns it into 21 and
        // the task skips onConnectionChanged.
        hotspotState = 20;

        if (enablingThread != null) {
            enablingThread.interrupt();
            log.warn("HotspotNetworkController", "cancel mEnablingThread interrupted? " + (enablingThread == null ? "-" : enablingThread.isInterrupted()));

            // The loop ends once the task has set enablingThread to null or the interrupt flag is
            // seen set. If the interrupt lands in Thread.sleep, the thrown InterruptedException
            // clears that flag, and the loop then waits for the task to finish.
            while (enablingThread != null && !enablingThread.isInterrupted()) {
                log.warn("HotspotNetworkController", "cancel: wait for interruption");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
            }
        }

        log.warn("HotspotNetworkController", "cancel mEnablingThread interrupted? " + (enablingThread == null ? "-" : enablingThread.isInterrupted()));

        log.warn("HotspotNetworkController", "cancel: " + getStateText() + " now disable");
        // disable() runs on the calling thread and may wait about 200 seconds for the hotspot to
        // report off; on success it leaves hotspotState at 11.
        disable();

        log.warn("HotspotNetworkController", "cancel: let listener know");
        // listener must be non-null; onStopped is called whatever disable() returned.
        listener.onStopped();
    }

    /**
     * disable any active hotspot that is already enabled.
     */
    public boolean disable() {
        log.debug("HotspotNetworkController", "disable");
        boolean disabled = false;
        // The same reflective call that enable uses; passing the current configuration with false
        // switches the access point off.
        final Method method = findMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        if (method != null) {
            final WifiConfiguration netConfig = getHotspotConfig();
            log.debug("HotspotNetworkController", "disable: current active config: " + netConfig);
            // If no current configuration can be read, nothing is attempted and false is returned.
            if (netConfig != null) {
                if (invokeBooleanMethod(method, false, netConfig, false)) {
                    // The listener is null, so no onHotspotChanged calls are made while shutting
                    // down.
                    disabled = waitForHotspotState(null, false);
                    log.debug("HotspotNetworkController", "disable: setWifiApEnabled - DISABLED? " + (disabled ? "YES" : "NO"));
                } else {
                    log.warn("HotspotNetworkController", "disable: setWifiApEnabled - DISABLE - could not be invoked");
                }
            } else {
                log.warn("HotspotNetworkController", "disable: setWifiApEnabled - DISABLE - could not get current config");
            }
        }
        return disabled;
    }

    /**
     * remove hotspot networks from the list of configured networks
     */
    public void removeHotspotNetworks() {
        // Returns immediately; removal happens on a new unnamed thread that reports nothing back.
        final HotspotNetworkRemover runner = new HotspotNetworkRemover(this);
        final Thread thr = new Thread(runner);
        thr.start();
    }

    /**
     * is this a valid hotspot ssid
     *
     * @param ssid
     * @return true if it is valid, false otherwise.
     */
    public static boolean isSsidValid(final String ssid) {
        // Null, empty and the two placeholder strings are rejected before the pattern is
        // consulted.
        if (TextUtils.isEmpty(ssid) || ssid.equals("not connected") || ssid.equals("<unknown ssid>")) {
            return false;
        }

        // Quotes are removed so that saved configuration SSIDs (quoted) and plain names both
        // match; for example "\"Abc\"" is tested as Abc. The match must cover the whole name.
        final String hotspotName = ssid.replace("\"", "");
        final boolean isValid = JioSwitchApplication.getWifiHotspotPattern().matcher(hotspotName).matches();
        return isValid;
    }

    /**
     * Connect to another HotSpot (we have credentials of the other HotSpot)
     *
     * @param ssid     - the hotspot name
     * @param password - the hotspot password
     * @param listener - the connection listener to be notified of connection status
     * @return true if connecting to another HotSpot was requested, false otherwise
     */
    public boolean connect(final String ssid, final String password, final ConnectionListener listener) {
        log.debug("HotspotNetworkController", "connect to " + ssid + " with pwd:***" + ", timestamp:" + System.currentTimeMillis());
        final long startTs = System.currentTimeMillis();

        boolean requested;
        /*
         * Make sure WiFi is on before trying to connect to target network
         */
        if (!wifiManager.isWifiEnabled()) {
            log.debug("HotspotNetworkController", "connect: Wifi is NOT ENABLED");
            boolean wifiEnabled = wifiManager.setWifiEnabled(true);
            log.debug("HotspotNetworkController", "connect: Wifi is now enabled? " + wifiEnabled);
        }
        // Drops any current association so that enableNetwork below moves to the target network.
        boolean wifiDisconnected = wifiManager.disconnect();
        log.debug("HotspotNetworkController", "connect: disconnected from any existing network? " + wifiDisconnected);

        // The scan check is only logged; the connection attempt goes ahead either way.
        if (!isNetworkAvailable(ssid)) {
            log.warn("HotspotNetworkController", "connect: " + ssid + " NOT available ... is this really true?");
        }

        // getNetworkId below compares this quoted form with the SSIDs of saved configurations; for
        // example MyHotspot becomes "\"MyHotspot\"".
        final String SSID = String.format("\"%s\"", ssid); //Please note the quotes. String should contain ssid in quotes
        final String KEY = String.format("\"%s\"", password); //Please note the quotes. String should contain key in quotes
        final WifiConfiguration newWifiConfig = createWifiConfiguration(SSID, KEY, true);

        log.debug("HotspotNetworkController", "connect: newWifiConfig=" + newWifiConfig);
        log.debug("HotspotNetworkController", "connect: newWifiConfig.SSID=" + newWifiConfig.SSID);

        int mNetworkId;
        final int existingNetworkId = getNetworkId(newWifiConfig.SSID);
        // A negative id means no saved configuration has this exact quoted SSID, so a new one is
        // added; otherwise the saved entry is updated with the new key under its existing id.
        if (existingNetworkId < 0) {
            mNetworkId = wifiManager.addNetwork(newWifiConfig);
            log.debug("HotspotNetworkController", "connect: after adding new config mNetworkId=" + mNetworkId);
        } else {
            newWifiConfig.networkId = existingNetworkId;
            mNetworkId = wifiManager.updateNetwork(newWifiConfig);
            log.debug("HotspotNetworkController", "connect: after updating new config mNetworkId=" + mNetworkId);
        }

        log.debug("HotspotNetworkController", "connect: network id=" + mNetworkId);
        final boolean connect = true; // connect immediately (the other option is to save the configured network so that it is usable later)
        // This only requests the switch; whether the link comes up is checked later by the waiter.
        requested = wifiManager.enableNetwork(mNetworkId, connect);

        log.debug("HotspotNetworkController", "connect: enable called? " + requested);

        if (requested) {
            // The wait is handed to another thread, so connect returns without waiting for the
            // link; the listener is passed on to the waiter.
            waitForNetworkConnection(mNetworkId, newWifiConfig.SSID, listener, startTs);
        }

        log.debug("HotspotNetworkController", (requested ? "REQUESTED" : "PROBLEM ENABLING") + " CONNECTION TO WIFI " + ssid + " with pwd:***" + ", timestamp:" + System.currentTimeMillis());
        return requested;
    }

    public boolean isHotspotEnabled() {
        final Method method = findMethod("isWifiApEnabled");
        // A missing method gives true, and so does a failed call through the default value, so an
        // unknown state is treated as on.
        final Boolean enabled = method != null ? invokeBooleanMethod(method, true) : true;
        return enabled;
    }

    /**
     * check if results list has our network
     *
     * @param networkSSID
     * @return true if it is available, false otherwise
     */
    private boolean isNetworkAvailable(final String networkSSID) {
        // The pingSupplicant result is only logged.
        log.debug("HotspotNetworkController", "isNetworkAvailable: ping supplicant .. is responding? " + wifiManager.pingSupplicant());

        final List<ScanResult> list = wifiManager.getScanResults();

        boolean available = false;
        if (list != null) {
            for (ScanResult scanResult : list) {
                // Compares the unquoted name with ScanResult.SSID and stops at the first match.
                available = scanResult.SSID.equals(networkSSID);
                if (available) {
                    break;
                }
            }
        }

        log.debug("HotspotNetworkController", "isNetworkAvailable: " + networkSSID + " is still listed in scan? " + available);
        return available;
    }

    private int getNetworkId(final String ssid) {
        final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (final WifiConfiguration configuration : configuredNetworks) {
                // This is an exact match including quotes; if several configurations match, the
                // first one listed wins.
                if (ssid.equals(configuration.SSID)) {
                    final int networkId = configuration.networkId;
                    log.debug("HotspotNetworkController", "getNetworkId: existing config networkId=" + networkId);
                    return networkId;
                }
            }
        }
        return -1;
    }

    private WifiConfiguration getHotspotConfig() {
        final Method method = findMethod("getWifiApConfiguration");
        // Returns null when the method is missing, the call fails, or the result is not a
        // WifiConfiguration.
        final Object rspObj = method != null ? invokeMethod(method) : null;
        if (rspObj instanceof WifiConfiguration) {
            return (WifiConfiguration) rspObj;
        }
        return null;
    }

    WifiConfiguration createWifiConfiguration(final String ssid, final String password, final boolean withPassword) {
        final WifiConfiguration netConfig = new WifiConfiguration();

        netConfig.SSID = ssid;
        netConfig.priority = 99999; // make sure we prioritize this

        netConfig.status = WifiConfiguration.Status.ENABLED;
        netConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA); // WPA
        netConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // RSN (WPA2)

        netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP); // CCMP (AES/CTR mode)
        netConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP); // TKIP

        netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104); // WEP-104
        netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40); // WEP-40

        // With a password, the network uses WPA-PSK with the password as the pre-shared key, and
        // CCMP and TKIP are added to the WEP group ciphers set above.
        if (withPassword) {
            netConfig.preSharedKey = password;
            netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK); // WPA-PSK [IEEE 802.11i/D3.0]
            netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP); // CCMP
            netConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); // TKIP
        } else {
            String p = password;
            // The key is padded with 'A' up to 13 characters, the ASCII length of a 104-bit WEP
            // key; for example "secret" (6) becomes "secretAAAAAAA". Longer keys are kept as they
            // are, and a null password would throw here.
            while (p.length() < 13) {
                p = p + "A";
            }
            netConfig.wepKeys[0] = p;
            log.warn("HotspotNetworkController", "netConfig.wepKeys[0]***");
            netConfig.wepTxKeyIndex = 0;
            netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED); // SHARED
            netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE); // NONE
        }

        return netConfig;
    }

    /**
     * Wait for network connection to the other HotSpot to be established.
     *
     * @param networkId
     * @param ssid
     * @param listener
     * @param timestamp
     */
    private void waitForNetworkConnection(final int networkId, final String ssid, final ConnectionListener listener, final long timestamp) {
        // These values are handed unchanged to NetworkConnectionWaiter, which decides how they are
        // used.
        int[] delays = {20, 40, 60};

        log.debug("HotspotNetworkController", "waitForNetworkConnection(" + networkId + "," + ssid + "," + listener + "," + timestamp + ")");
        final Runnable runnable = new NetworkConnectionWaiter(this, delays, ssid, timestamp, networkId, listener);
        ThreadManager.getInstance().executeNonBlocking(runnable, "CONNECT TO " + ssid);
    }

    /**
     * Sleep until the hotspot is in the expected state.
     *
     * @param listener  - callback to hold out on progress to
     * @param expectedOnState - true if the hotspot should be ON, false if it should be OFF.
     * @return true if the expected state was reached
     */
    boolean waitForHotspotState(final NetworkStateCallback listener, boolean expectedOnState) {
        log.debug("HotspotNetworkController", "waitForHotspotState: target state = " + (expectedOnState ? "ENABLED" : "DISABLED"));
        boolean network_ = false;
        boolean interrupted;

        final Method method = findMethod("isWifiApEnabled");
        if (method != null) {
            int count = 0;
            interrupted = false;
            do {
                // The default is !expectedOnState, so a failed call counts as "not reached yet"
                // rather than as success.
                final boolean currentState = invokeBooleanMethod(method, !expectedOnState);
                network_ = ((currentState == expectedOnState));
                if (!network_) {
                    try {
                        // The thread sleeps only while the state is not reached. After each sleep,
                        // including an interrupted one, the listener gets the current reading.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        interrupted = true;
                        log.warn("HotspotNetworkController", "waitForHotspotState: interrupted");
                    }
                    if (listener != null) {
                        listener.onHotspotChanged(currentState);
                    }
                }

                log.debug("HotspotNetworkController", "waitForHotspotState(" + expectedOnState + "): done? " + network_ + ", interrupted? " + interrupted);
                if (network_) {
                    break;
                }

                count++;
            } while (count < 200 && !interrupted);
            log.debug("HotspotNetworkController", "waitForHotspotState(" + expectedOnState + "): done? " + network_ + ", interrupted? " + interrupted);

            if (network_) {
                hotspotState = expectedOnState ? 13 : 11;
            } else if (interrupted) {
                // An interrupt during cancel() (state 20) gives 21 (CANCELLED); any other
                // interrupt gives 14 (FAILED).
                hotspotState = hotspotState == 20 ? 21 : 14;
            } else {
                hotspotState = 14;
            }
            log.debug("HotspotNetworkController", "waitForHotspotState: " + getStateText() + " after " + count + " attempts");
        } else {
            // Without isWifiApEnabled the state cannot be observed, so this counts as failed and
            // returns false.
            hotspotState = 14;
        }

        return network_;
    }

    /**
     * Test the Wifi connection against the desired hotspot name.
     *
     * @param hotspot
     * @return true if connected to the desired hotspot
     */
    final boolean testConnection(final String hotspot) throws ConnectionException {
        // Throws for a null name or an authentication failure; otherwise it returns whether the
        // wanted hotspot is connected. As side effects it may disconnect Wi-Fi from another
        // hotspot or bind the process to the Wi-Fi network.
        boolean connected = false;
        if (hotspot == null) {
            throw new ConnectionException("hotspot name cannot be null");
        }

        WifiInfo wifiConnInfo = wifiManager.getConnectionInfo();
        // A network id of -1 means Wi-Fi is not associated; false is returned and supplicantState
        // is left untouched.
        if (wifiConnInfo.getNetworkId() == -1) {
            log.debug("HotspotNetworkController", "testConnection: wifi is not yet connected to any network");
        } else {
            log.debug("HotspotNetworkController", "testConnection: we want to connect to " + hotspot + ", current wifi " + wifiConnInfo);
            final String ssid = hotspot.replace("\"", "");

            NetworkInfo connectivityMgrConnInfo = null;
            String extraInfo = null;
            Network activeNetwork = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The first network of type TYPE_WIFI wins; its NetworkInfo is used below and it
                // is the network bound at the end.
                final Network[] allNetworks = connectivityManager.getAllNetworks();
                for (final Network network : allNetworks) {
                    connectivityMgrConnInfo = connectivityManager.getNetworkInfo(network);
                    log.warn("HotspotNetworkController", "testConnection: available network #" + network.toString() + " " + connectivityMgrConnInfo);
                    if (connectivityMgrConnInfo != null && connectivityMgrConnInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        activeNetwork = network;
                        break;
                    }
                }
                if (activeNetwork == null) {
                    // no wifi network found
                    connectivityMgrConnInfo = null;
                }
            } else {
                // deprecated call
                connectivityMgrConnInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                log.debug("HotspotNetworkController", "testConnection: active network info " + connectivityMgrConnInfo);
            }

            if (connectivityMgrConnInfo != null) {
                log.debug("HotspotNetworkController", "testConnection: active connection " + (connectivityMgrConnInfo == null ? "-" : connectivityMgrConnInfo.getExtraInfo()) + ": available? " + (connectivityMgrConnInfo == null ? "-" : connectivityMgrConnInfo.isAvailable()) + ", connected? " + (connectivityMgrConnInfo == null ? "-" : connectivityMgrConnInfo.isConnected()));
                final String activeNetworkExtraInfo = connectivityMgrConnInfo.getExtraInfo();
                extraInfo = activeNetworkExtraInfo;
                // The extra info must pass isSsidValid, and is then compared without quotes to the
                // wanted name.
                if (isSsidValid(activeNetworkExtraInfo)) {
                    // we are connected to a valid hotspot
                    if (ssid.equals(activeNetworkExtraInfo.replace("\"", ""))) {
                        // we are connected to the hotspot we want to connect to
                        connected = connectivityMgrConnInfo.isConnected();
                        log.debug("HotspotNetworkController", "testConnection: connected=" + connected);
                    } else {
                        // we are connected to the wrong ssid
                        log.warn("HotspotNetworkController", "we are connected to the wrong SSID");
                        connected = false;
                        // Connected to some other matching hotspot: Wi-Fi is disconnected and the
                        // call returns false.
                        boolean disconnected = wifiManager.disconnect();
                        log.warn("HotspotNetworkController", "we are connected to the wrong SSID, disconnected? " + disconnected);
                    }
                } else {
                    log.info("HotspotNetworkController", "we cannot identify this access point");
                    connected = false;
                }
            }

            // This fallback runs only when no extra info was obtained, either because there is no
            // Wi-Fi NetworkInfo or because it carries no extra info.
            if (extraInfo == null && wifiConnInfo != null) {
                final SupplicantState currNetworkSupplicantState = wifiConnInfo.getSupplicantState();
                // Compares the previous call's state with the current one. For example, a previous
                // FOUR_WAY_HANDSHAKE followed now by DISCONNECTED throws, sets state 14 and resets
                // the stored state.
                if (isAuthenticating()) {
                    log.debug("HotspotNetworkController", "testConnection: has started auth");
                    if (isAuthFailure(currNetworkSupplicantState)) {
                        log.debug("HotspotNetworkController", "testConnection: has failed auth");
                        // there is no point in continuing here
                        supplicantState = null;
                        hotspotState = 14;
                        throw new ConnectionException("failed to connect after auth attempt");
                    }
                }
                // remember the current state for the next test
                supplicantState = currNetworkSupplicantState;

                final String currSSID = wifiConnInfo.getSSID();
                if (currSSID != null) {
                    if (ssid.equals(currSSID.replace("\"", ""))) {
                        // This path still needs a NetworkInfo; without one, connected stays false
                        // even when the SSID matches.
                        if (connectivityMgrConnInfo != null) {
                            connected = connectivityMgrConnInfo.isConnected();
                        }
                    }
                }
            }

            log.debug("HotspotNetworkController", "testConnection: " + ssid + " is" + (connected ? " " : " NOT ") + "connected");

            // activeNetwork is set only on Lollipop and later, and binding needs Marshmallow; a
            // successful bind routes all of the process's traffic over this Wi-Fi network.
            if (connected && activeNetwork != null) {
                log.warn("HotspotNetworkController", "testConnection: can we force all traffic to use WiFi?");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean isBound = connectivityManager.bindProcessToNetwork(activeNetwork);
                    log.warn("HotspotNetworkController", "testConnection: did binding work? " + isBound);
                }
            }
        }

        return connected;
    }

    /**
     * check if we're authenticating or not
     *
     * @return true if a handshake is in progress
     */
    private boolean isAuthenticating() {
        // Null-safe; true only for the two handshake states recorded by the previous
        // testConnection call.
        return supplicantState != null && (supplicantState.equals(SupplicantState.FOUR_WAY_HANDSHAKE) || supplicantState.equals(SupplicantState.GROUP_HANDSHAKE));
    }

    /**
     * check if the state means the authentication has failed
     *
     * @param supplicantState
     * @return true if the state indicates a failure
     */
    private boolean isAuthFailure(SupplicantState supplicantState) {
        // The parameter hides the field, so this checks the caller's current state, which must be
        // non-null.
        return supplicantState.equals(SupplicantState.DISCONNECTED) || supplicantState.equals(SupplicantState.SCANNING) || supplicantState.equals(SupplicantState.INACTIVE);
    }

    public static String getStateText() {
        String stateText = "UNKNOWN";
        switch (hotspotState) {
            case 12:
                stateText = "HOTSPOT ENABLING";
                break;
            case 13:
                stateText = "HOTSPOT ENABLED";
                break;
            case 10:
                stateText = "HOTSPOT DISABLING";
                break;
            case 11:
                stateText = "HOTSPOT DISABLED";
                break;
            case 14:
                stateText = "HOTSPOT FAILED";
                break;
            case 20:
                stateText = "HOTSPOT CANCELLING";
                break;
            case 21:
                stateText = "HOTSPOT CANCELLED";
                break;
        }
        return stateText;
    }

    Method findMethod(final String name, final Class<?>... paramValueTypes) {
        Method method = null;
        try {
            // getMethod searches public methods, including inherited ones, on the runtime class of
            // wifiManager. Parameter types must match exactly, for example boolean.class and not
            // Boolean.class.
            method = wifiManager.getClass().getMethod(name, paramValueTypes);
            log.debug("HotspotNetworkController", "getMethod: METHOD \"" + name + "\": " + method);
        } catch (NoSuchMethodException nsme) {
            // Returns null instead of throwing; every caller checks for null before invoking.
            log.warn("HotspotNetworkController", "getMethod: METHOD \"" + name + "\" IS NOT DECLARED ON THIS DEVICE");
        }
        return method;
    }

    Boolean invokeBooleanMethod(final Method method, final Boolean defaultValue, final Object... paramValues) {
        // These assertions are checked only when Java assertions are enabled at run time.
        assert method != null;
        assert defaultValue != null;
        assert paramValues != null;

        Boolean aBoolean = defaultValue;
        final Object rspObj = invokeMethod(method, paramValues);
        // A null result (a void method or a failed call) or a non-Boolean result leaves the
        // default value in place.
        if (rspObj != null && rspObj instanceof Boolean) {
            log.debug("HotspotNetworkController", "invokeBooleanMethod(" + method + ") rspObj=" + rspObj);
            aBoolean = (Boolean) rspObj;
        }
        return aBoolean;
    }

    private Object invokeMethod(final Method method, final Object... paramValues) {
        assert method != null;
        Object rspObj = null;
        try {
            log.debug("HotspotNetworkController", "invokeMethod(" + method + ") parameters: " + Arrays.toString(paramValues));

            // Called on every invocation, before invoking on wifiManager with the given arguments.
            method.setAccessible(true);
            rspObj = method.invoke(wifiManager, paramValues);
        } catch (IllegalAccessException | IllegalArgumentException ex) {
            log.warn("HotspotNetworkController", "invokeMethod(" + method + ") problem? " + ex.toString());
            ex.printStackTrace();
        } catch (InvocationTargetException itex) {
            log.warn("HotspotNetworkController", "invokeMethod(" + method + ") problem? " + itex.toString() + ", message: " + itex.getMessage() + ", cause: " + itex.getCause() + ", target exception: " + itex.getTargetException());
            for (final StackTraceElement frame : itex.getStackTrace()) {
                log.warn("HotspotNetworkController", "invokeMethod(" + method + ") " + frame.getClassName() + ", " + frame.getFileName() + ", " + frame.getMethodName() + ", " + frame.getLineNumber() + ", " + frame.toString());
            }
            itex.printStackTrace();
        }
        return rspObj;
    }

}
