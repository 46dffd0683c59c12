/*
 * Drives the box connection across threads. enable registers a WifiStateReceiver for the preferred
 * SSID kept in preferences, and starts EnableWifiRunnable to switch Wi-Fi on. When a scan finds a
 * matching network, the receiver calls cleanup and then connectToNetwork; ConnectToNetworkRunnable
 * checks testConnection and, if needed, enables the network and hands off to
 * waitForNetworkConnection for polling. mBoxWifiConnected, mNetworkId, mConnectedSsid and
 * mWifiEnabled are written by the receiver, these helper threads and the public methods, with no
 * shared lock. disable calls cleanup, drops an active box connection and starts removal of saved
 * configurations, while signalBoxUsage reports usage to the box over HTTP apart from this flow.
 */
package com.zenlerio.jio.switchapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.jiocore.utils.network.NetworkManager;
import com.zenlerio.jio.jiocore.utils.network.NetworkRequest;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.model.NetworkStatus;

/**
 * Singleton that looks for the preferred box Wi-Fi network, joins it, reports box connectivity to
 * a single listener and tells the box whether this device uses it. The work runs on short-lived
 * background threads; of these methods, only waitForNetworkConnection is synchronized.
 */
public class BoxNetworkController
{
    private static final String TAG = "BoxNetworkController";

    /**
     * Package-visible so the helper runnables, receiver and callback log through the same logger
     * under the same tag.
     */
    static final Logger logger = Logger.getInstance();
    /**
     * Created eagerly when the class is initialised, so the constructor runs then:
     * JioSwitchApplication.getAppContext must already return a context the first time this class
     * is used.
     */
    private static final BoxNetworkController instance = new BoxNetworkController();

    /**
     * Request queue that sends the box usage report built in signalBoxUsage.
     */
    private final NetworkManager mQueue = NetworkManager.getInstance();
    /**
     * Both filters are registered on the same receiver, so a single WifiStateReceiver sees both
     * network state changes and finished scans.
     */
    private final IntentFilter mWifiStateFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    private final IntentFilter mScanResultsFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

    /**
     * Package-visible because the runnables and WifiStateReceiver call the Wi-Fi service through
     * this field directly.
     */
    WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;
    private BoxNetworkListener mListener;
    private BroadcastReceiver mWifiBroadcastReceiver;
    /**
     * Set on registration and cleared in cleanup, but only logged: cleanup unregisters whether or
     * not it is set.
     */
    private boolean mWifiBroadcastReceiverRegistered;
    /**
     * Last status kept by checkConnectionStatus; null until the first check, so the first
     * comparison decides whether to store it.
     */
    private NetworkStatus mCurrentNetworkStatus;
    /**
     * Written by EnableWifiRunnable and by WifiStateReceiver from broadcasts; it holds the last
     * state either of them observed.
     */
    boolean mWifiEnabled;
    /**
     * Set each time the receiver starts a scan for an enabled or enabling Wi-Fi; the receiver
     * measures its 30-second scan timeout from here.
     */
    long mScanStartTime;
    /**
     * Supplicant state seen on the previous testConnection pass, kept so isHandshaking can tell an
     * authentication attempt that ended in DISCONNECTED.
     */
    private SupplicantState mLastSupplicantState;
    /**
     * Set only after a confirmed connection to the target SSID and cleared by disable.
     */
    String mConnectedSsid;
    /**
     * Id of the saved Wi-Fi configuration for the target; -1 means none, both as reset by
     * ConnectToNetworkRunnable and by disable.
     */
    int mNetworkId;
    /**
     * The thread polling for a connection. Each waitForNetworkConnection call replaces it, and
     * cleanup interrupts it.
     */
    Thread mEnableThread;

    /**
     * Main box connection flag, written by checkConnectionStatus, the connect and wait runnables,
     * the receiver's timeout and disable. signalListener, acquireWifiLock and disable read it.
     */
    boolean mBoxWifiConnected;

    public static BoxNetworkController getInstance()
    {
        return instance;
    }

    private BoxNetworkController()
    {
        // This is a singleton
        Context context = JioSwitchApplication.getAppContext();
        // Both system services are fetched once from the application context and kept for the life
        // of the singleton.
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Only one listener is held; a new call replaces the previous one, and with null
     * signalListener reports to nobody.
     */
    public void setListener(BoxNetworkListener listener)
    {
        logger.warn(TAG, "setListener(" + listener + ")");
        mListener = listener;
    }

    public void enable()
    {
        // Registration happens on the calling thread before the worker starts. With no preferred
        // SSID the listener hears false at once, yet the Wi-Fi enabling thread still runs.
        initWifiBroadcastReceiver();

        logger.debug(TAG, "enable");
        new Thread(new EnableWifiRunnable(this)).start();
    }

    public void signalBoxUsage(boolean flag)
    {
        // Refreshes mBoxWifiConnected for the log line only; the request below is sent whether or
        // not the box is connected.
        checkConnectionStatus();
        logger.debug(TAG, "signalBoxUsage(" + flag + ") are we connected to the box? " + mBoxWifiConnected);
        // Query string with the box URL, device manufacturer, Wi-Fi MAC, IP address and the flag;
        // for flag true the last parameter reads usebox=true.
        String s = String.format(
                "%s/webapi.php?action=device_info&os=android&model=%s&mac=%s&ipaddress=%s&usebox=%s",
                JioSwitchApplication.getBoxUrl(),
                Build.MANUFACTURER,
                JioSwitchApplication.getWifiMacAddress(),
                JioSwitchApplication.getIpAddress(),
                Boolean.valueOf(flag));
        logger.debug(TAG, (new StringBuilder()).append("signalBoxUsage(").append(flag).append(") box usage url=").append(s).toString());
        NetworkRequest request = new NetworkRequest(s, null, null, "GET BOX PRIORITY", new BoxUsageCallback(this, flag));
        request.setNetworkType(2);
        logger.debug(TAG, "signalBoxUsage(" + flag + ") " + request.toString());
        mQueue.doGet(request);
    }

    private void initWifiBroadcastReceiver()
    {
        // The preferred SSID comes from shared preferences; null there means no box has been
        // chosen.
        String connectedSsid = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.preferred_box_ssid", /* default */null);
        logger.debug(TAG, (new StringBuilder()).append("initWifiBroadcastReceiver: preferredSSID=").append(connectedSsid).toString());
        if (connectedSsid == null) {
            mBoxWifiConnected = false;
            signalListener();
            logger.debug(TAG, "initWifiBroadcastReceiver: THERE IS NO PREFERRED SSID");
        } else {
            // The receiver gets the SSID it must look for; each call builds a new receiver and
            // keeps only the latest one in the field.
            mWifiBroadcastReceiver = new WifiStateReceiver(this, connectedSsid);
            Context context = JioSwitchApplication.getAppContext();
            context.registerReceiver(mWifiBroadcastReceiver, mWifiStateFilter);
            context.registerReceiver(mWifiBroadcastReceiver, mScanResultsFilter);
            mWifiBroadcastReceiverRegistered = true;
        }
    }

    final void connectToNetwork(String connectTo)
    {
     logger.debug(TAG, (new StringBuilder()).append("connectToNetwork: connect to ").append(connectTo).append(" with pwd:12345678 network ID: ").append(mNetworkId).toString());
     // The start time travels through ConnectToNetworkRunnable into WaitForConnectionRunnable,
     // whose final log reports the whole attempt's duration from here.
     long start = System.currentTimeMillis();
     new Thread(new ConnectToNetworkRunnable(this, connectTo, start)).start();
    }

    /**
     * Synchronized so two callers cannot both start a poller at once; any earlier poller is
     * interrupted before the new thread is stored in mEnableThread.
     */
    synchronized void waitForNetworkConnection(String connectTo, long startTime)
    {
     logger.debug(TAG, (new StringBuilder()).append("waitForNetworkConnection(").append(connectTo).append(",").append(startTime).append(") mEnableThread=").append(mEnableThread).toString());
     if(mEnableThread != null)
     {
        mEnableThread.interrupt();
        mEnableThread = null;
     }
     mEnableThread = new Thread(new WaitForConnectionRunnable(this, connectTo, startTime));
     // The thread name carries the target SSID so it can be told apart in thread dumps and logs.
     mEnableThread.setName((new StringBuilder()).append("CONNECT TO ").append(connectTo).toString());
     mEnableThread.start();
    }

    final void acquireWifiLock()
    {
        logger.debug(TAG, (new StringBuilder()).append("acquireWifiLock: mBoxWifiConnected? ").append(mBoxWifiConnected).toString());
        // The application-wide Wi-Fi lock is taken only when the box connection was confirmed;
        // otherwise nothing happens.
        if(mBoxWifiConnected)
            JioSwitchApplication.acquireWifiLock();
    }

    final void signalListener()
    {
        // Runs on whichever thread calls it (the receiver, a connect or wait runnable, or enable's
        // caller), so the listener must cope with any thread.
        logger.debug(TAG, (new StringBuilder()).append("signalListener: mListener=").append(mListener).append(", mBoxWifiConnected=").append(mBoxWifiConnected).toString());
        if(mListener != null)
            mListener.onNetworkStatusChanged(mBoxWifiConnected);
    }

    private void checkConnectionStatus()
    {
        // NetworkStatus is built from the active network; when that says not connected, the Wi-Fi
        // SSID is filled in so the box check below can still use it.
        NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
        logger.debug(TAG, (new StringBuilder()).append("checkConnectionStatus: netInfo: ").append(netInfo).toString());
        NetworkStatus networkUpdate = new NetworkStatus(netInfo);
        if(networkUpdate.isNotConnected())
        {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            logger.debug(TAG, (new StringBuilder()).append("checkConnectionStatus: wifiInfo: ").append(wifiInfo).toString());
            networkUpdate.setActiveNetworkName(wifiInfo.getSSID());
        }
        logger.debug(TAG, (new StringBuilder()).append("checkConnectionStatus: network update: ").append(networkUpdate).append(", mCurrentNetworkStatus: ").append(mCurrentNetworkStatus).toString());
        // mBoxWifiConnected changes only when the status differs from the stored one; an unchanged
        // status leaves the flag as other code last set it.
        if(networkUpdate.isDifferentFrom(mCurrentNetworkStatus))
        {
            mCurrentNetworkStatus = networkUpdate;
            logger.debug(TAG, (new StringBuilder()).append("checkConnectionStatus: connected? ").append(networkUpdate.isConnected()).append(", mBoxWifiConnected? ").append(networkUpdate.isConnectedBox()).toString());
            mBoxWifiConnected = networkUpdate.isConnected() && networkUpdate.isConnectedBox();
        }
    }

    /**
     * Returns true only when the named SSID, with quotes stripped, is the Wi-Fi network and the
     * active network reports connected. Throws ConnectionException for a null SSID, or when the
     * previous pass saw a handshake and this one sees DISCONNECTED.
     */
    final boolean testConnection(String WifiSSID)
            throws ConnectionException
    {
        logger.debug(TAG, (new StringBuilder()).append("testConnection(").append(WifiSSID).append(")").toString());
        if(WifiSSID == null)
            throw new ConnectionException("SSID cannot be null");
        boolean connected = false;
        WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
        // A network id of -1 means Wi-Fi is not associated with any network, so the result is
        // false and the supplicant state is left untouched.
        if(connectionInfo.getNetworkId() == -1)
        {
            logger.debug(TAG, "testConnection: wifi is not yet connected to any network");
        } else
        {
            logger.debug(TAG, (new StringBuilder()).append("testConnection: we want to connect to ").append(WifiSSID).append(", current wifi ").append(connectionInfo).toString());
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            logger.debug(TAG, (new StringBuilder()).append("testConnection: activeNetworkInfo=").append(networkInfo).toString());
            String extraInfo = null;
            if(networkInfo != null)
            {
                extraInfo = networkInfo.getExtraInfo();
                logger.debug(TAG, (new StringBuilder()).append("testConnection: active connection ").append(extraInfo).append(": available? ").append(networkInfo.isAvailable()).append(", connected? ").append(networkInfo.isConnected()).toString());
                // The extra info of a Wi-Fi network holds the SSID in quotes; for example
                // "\"Box\"" becomes Box before it is compared with the target.
                if(extraInfo == null || !WifiSSID.equals(extraInfo.replace("\"", "")))
                    connected = false;
                else
                {
                    connected = networkInfo.isConnected();
                    logger.debug(TAG, (new StringBuilder()).append("testConnection: connected=").append(connected).toString());
                }
            }
            // Fallback for when there is no active network or it carries no extra info: the Wi-Fi
            // connection info and supplicant state decide instead.
            if(extraInfo == null)
            {
                connectionInfo = mWifiManager.getConnectionInfo();
                logger.debug(TAG, (new StringBuilder()).append("testConnection: connectionInfo=").append(connectionInfo).toString());
                if(connectionInfo != null)
                {
                    SupplicantState wifiState = connectionInfo.getSupplicantState();
                    logger.debug(TAG, (new StringBuilder()).append("testConnection: new connection state: ").append(wifiState.name()).toString());
                    // The handshake check uses the state stored by the previous pass, so it must
                    // come before mLastSupplicantState is overwritten: FOUR_WAY_HANDSHAKE then
                    // DISCONNECTED throws.
                    if(isHandshaking() && wifiState.equals(SupplicantState.DISCONNECTED))
                    {
                        // Cleared so the next attempt starts without a remembered handshake and
                        // does not fail on its first DISCONNECTED reading.
                        mLastSupplicantState = null;
                        throw new ConnectionException("failed to connect after auth attempt");
                    }
                    mLastSupplicantState = wifiState;
                    String s1 = connectionInfo.getSSID();
                    logger.debug(TAG, (new StringBuilder()).append("testConnection: connection SSID: ").append(s1).toString());
                    // Even with a matching SSID the result stays false when there is no active
                    // network info to confirm the connection.
                    if(s1 != null && WifiSSID.equals(s1.replace("\"", "")))
                       if(networkInfo != null)
                        connected = networkInfo.isConnected();
                }
            }
            logger.info(TAG, (new StringBuilder()).append("testConnection: ").append(WifiSSID).append(" is").append(connected ? " " : " NOT ").append("connected").toString());
            // On API 23 and above, the whole process is bound to the first connected Wi-Fi network.
            // Process traffic then goes over that network even if another one is the default.
            if(connected && Build.VERSION.SDK_INT >= 23)
            {
                // Only the first connected Wi-Fi network in the returned list is bound; the loop
                // stops there whether or not binding succeeded.
                for(Network network : mConnectivityManager.getAllNetworks())
                {
                    NetworkInfo info = mConnectivityManager.getNetworkInfo(network);
                    logger.warn(TAG, (new StringBuilder()).append("testConnection: available network #").append(network.toString()).append(" ").append(info).toString());
                    if(info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI)
                    {
                        boolean b = mConnectivityManager.bindProcessToNetwork(network);
                        logger.warn(TAG, (new StringBuilder()).append("testConnection: ").append(info.getTypeName()).append(" ").append(info.getExtraInfo()).append(" is ").append(b ? "" : "NOT ").append("bound").toString());
                        break;
                    }
                }

            }
        }
        return connected;
    }

    private boolean isHandshaking()
    {
        // True only while the last recorded supplicant state was one of the two WPA handshake
        // phases.
        return mLastSupplicantState != null && (mLastSupplicantState.equals(SupplicantState.FOUR_WAY_HANDSHAKE) || mLastSupplicantState.equals(SupplicantState.GROUP_HANDSHAKE));
    }

    public static boolean matchesSsid(String SSID)
    {
        // With no remembered SSID, only the box name pattern decides.
        return matchesSsid(SSID, null);
    }

    /**
     * Returns false for the literal "not connected". Otherwise quotes are stripped, and the result
     * is true if the name equals oldSSID or the application's box pattern matches the whole name;
     * for example "\"Home\"" with oldSSID Home gives true. SSID must not be null, since replace is
     * called on it.
     */
    public static boolean matchesSsid(String SSID, String oldSSID)
    {
        boolean flag = false;
        if(!"not connected".equals(SSID))
        {
            String s = SSID.replace("\"", "");
            if(oldSSID != null && oldSSID.equals(s))
                flag = true;
            else
                flag = JioSwitchApplication.getWifiBoxPattern().matcher(s).matches();
        }
        return flag;
    }

    public boolean disable()
    {
        // cleanup comes first so the scan receiver and any polling thread stop before the
        // connection is dropped.
        cleanup();
        logger.warn(TAG, (new StringBuilder()).append("disable: mBoxWifiConnected? ").append(mBoxWifiConnected).toString());
        boolean disconnected = true;
        if(mBoxWifiConnected)
        {
            logger.warn(TAG, "disable: Wifi is ENABLED");
            // A disconnect is requested only when the box is believed connected; otherwise
            // disconnected stays true.
            disconnected = mWifiManager.disconnect();
        }
        logger.warn(TAG, (new StringBuilder()).append("disable: Wifi connection to box is now disconnected? ").append(disconnected ? "YES" : "NO").toString());
        // Removal runs on its own thread, so disable returns before the saved configurations have
        // been processed.
        removeBoxNetworkConnections();
        mConnectedSsid = null;
        mNetworkId = -1;
        // If disconnect reported failure the flag stays true, matching the false returned to the
        // caller.
        mBoxWifiConnected = !disconnected;
        return disconnected;
    }

    private void removeBoxNetworkConnections()
    {
        // The preferred SSID is passed on so that RemoveBoxNetworksRunnable can use it in its
        // matchesSsid checks.
        String s = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.preferred_box_ssid", /* default */null);
        logger.debug(TAG, (new StringBuilder()).append("removeBoxNetworkConnections: preferredSSID=").append(s).toString());
        new Thread(new RemoveBoxNetworksRunnable(this, s)).start();
    }

    /**
     * Called by disable and by the receiver when it finds the network or times out. mEnableThread
     * is interrupted but kept, and EnableWifiRunnable threads are not stopped.
     */
    public void cleanup()
    {
        logger.warn(TAG, (new StringBuilder()).append("cleanup mWifiBroadcastReceiverRegistered? ").append(mWifiBroadcastReceiverRegistered).append(", mWifiBroadcastReceiver=").append(mWifiBroadcastReceiver).toString());
        logger.warn(TAG, (new StringBuilder()).append("cleanup: mEnableThread=").append(mEnableThread).append(", is alive? ").append(mEnableThread == null ? "-" : Boolean.valueOf(mEnableThread.isAlive())).toString());
        if(mEnableThread != null)
            mEnableThread.interrupt();
        JioSwitchApplication.releaseWifiLock();
            logger.warn(TAG, "cleanup unregisterReceiver");
            // Any exception from unregistering, for example when no receiver is registered, is
            // dropped, so cleanup can be called repeatedly.
            try {
                JioSwitchApplication.getAppContext().unregisterReceiver(mWifiBroadcastReceiver);
            } catch (Exception e){
            }
        mWifiBroadcastReceiverRegistered = false;
        mWifiBroadcastReceiver = null;
    }
}
