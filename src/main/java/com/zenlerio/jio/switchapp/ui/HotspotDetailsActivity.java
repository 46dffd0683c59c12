/*
 * Runs a screen where this device either turns on its Wi-Fi hotspot and waits for a peer, or scans
 * for and joins a box or device-hotspot network, before moving on to picture matching or the
 * nearby devices screen. Lifecycle calls drive it: onCreate stops any bound replication and
 * registers listeners, onStart asks the hotspot controller to enable, and onResume, or
 * turnOnHotspot when the hotspot is already on, builds the screen through initScreen. Most UI work
 * is posted to a main-thread Handler as small task objects, while the hotspot controller, Wi-Fi
 * broadcasts and the replication client call back into this activity. The flags hotspotEnabling,
 * hotspotEnabled and hotspotSupported, with peerType and transferType, decide which list, text and
 * button state appear. onDestroy, through loadData, unsets the client listeners and unregisters
 * the receivers.
 */
package com.zenlerio.jio.switchapp.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlerio.jio.jiocore.DiscoveryListener;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.PictureMatcher;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.WifiNetwork;
import com.zenlerio.jio.switchapp.model.WifiNetworkComparator;
import com.zenlerio.jio.switchapp.ui.adapter.OnDeviceSelectedListener;
import com.zenlerio.jio.switchapp.ui.adapter.OnNetworkSelectedListener;
import com.zenlerio.jio.switchapp.ui.adapter.PeerDeviceAdapter;
import com.zenlerio.jio.switchapp.ui.adapter.WifiNetworkAdapter;
import com.zenlerio.jio.switchapp.ui.transfer.ExitDialogListener;
import com.zenlerio.jio.switchapp.ui.transfer.HotspotFailureListener;
import com.zenlerio.jio.switchapp.ui.transfer.WifiPasswordInputDialogFragment;
import com.zenlerio.jio.switchapp.ui.transfer.WifiPasswordListener;
import com.zenlerio.jio.switchapp.utils.BoxNetworkController;
import com.zenlerio.jio.switchapp.utils.GoogleAnalyticsHelper;
import com.zenlerio.jio.switchapp.utils.HotspotNetworkController;
import com.zenlerio.jio.switchapp.utils.NetworkStateCallback;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as its own listener for device discovery, picture pairing, list selection, dialog buttons,
 * hotspot state, password entry and network state, so these callbacks land on this one object and
 * read or change its shared fields.
 */
public class HotspotDetailsActivity extends JioBaseActivity implements DiscoveryListener, OnDeviceSelectedListener, OnNetworkSelectedListener,
        ExitDialogListener, HotspotFailureListener, WifiPasswordListener, NetworkStateCallback {
    private static final String              TAG               = "HotspotDetailsActivity";
    static final Logger                      logger            = Logger.getInstance();
    static final GoogleAnalyticsHelper analyticsHelper = GoogleAnalyticsHelper.getInstance();
    ImageView                                signalImage;
    TextView                                 statusText;
    /**
     * Stays -1 until turnOnHotspot picks a picture; with peerType 1 the picked id also yields the
     * hotspot password. It is passed on to the picture matching and nearby devices screens as is,
     * so those screens can receive -1.
     */
    private int                              pictureId         = -1;
    /**
     * Drive the signal icon animation in updateSignalIcon: signalLevel is the next frame, 0 to 4,
     * and signalStep is +1 or -1, so after the first 0 the frames bounce between 1 and 4.
     */
    int                                      signalLevel       = 0;
    int                                      signalStep        = 1;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread;
     * UI updates from hotspot, Wi-Fi and replication callbacks go through it.
     */
    private final Handler                    handler           = new Handler();
    /**
     * Both filters are registered on the same receiver in initWifiBroadcastReceiver, one for
     * connection state changes and one for finished scans.
     */
    private final IntentFilter               stateChangeFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    private final IntentFilter               scanResultsFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    /**
     * Read by getAvailableWifiNetworks: while false it returns an empty list without reading scan
     * results.
     */
    boolean                                  wifiEnabled;
    /**
     * Assigned by initWifiScanning and getAvailableWifiNetworks. onNetworkSelected and
     * onPasswordEntered use it without a null check, so one of those two must have run first.
     */
    WifiManager                              wifiManager;
    boolean                                  wifiScanning;
    JioPeerDevice                            targetDevice;
    WifiNetwork                              selectedNetwork;
    Button                                   continueButton;
    /**
     * Set once discovery is asked for, so later lookForDevices calls do not start another search
     * while it stays true.
     */
    private boolean                          isDiscovering;
    /**
     * Starts as the name passed in the intent extras; turnOnHotspot replaces it with the engine
     * label when the hotspot is already on, and fills it before enabling only if it is still null.
     */
    private String                           hotspotName;
    private BroadcastReceiver                wifiBroadcastReceiver;

    public HotspotDetailsActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.info(TAG, "onCreate(" + savedInstanceState + ")");
        setContentView(R.layout.activity_hotspot_details);
        // The hotspot name extra is optional; without extras hotspotName stays null until
        // turnOnHotspot sets it.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            hotspotName = b.getString("com.zenlerio.jio.jioswitch.hotspot_name");
            logger.info(TAG, "onCreate: mPeerType=" + peerType + ", mTransferType=" + transferType + ", mHotspotName=" + hotspotName);
        }
        // A replication engine bound from an earlier screen is unbound and its service stopped
        // here; startReplicationService starts it again from turnOnHotspot or onConnectionChanged
        // once the hotspot is on.
        if (JioReplicationClient.getInstance().isEngineBound()) {
            JioReplicationClient.getInstance().unbind();
            JioSwitchApplication.stopReplicationService();
            logger.debug(TAG, "onCreate: client unbound and replication stopped");
        }
        // hotspotSupported is static, so its value outlives this instance; it is seeded from the
        // transfer type here and later overwritten by onConnectionChanged with the enable result.
        hotspotSupported = isBoxTransferType();
        logger.debug(TAG, "onCreate: sHotspotSupported/isHotspotRequired? " + hotspotSupported);
        // setupViews must run after hotspotSupported is set, because it chooses between the access
        // point receiver and the connection listener from that flag.
        setupViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.info(TAG, "onStart");
        // Each start asks for the hotspot again; turnOnHotspot only logs while an enable is in
        // flight or when the hotspot is not supported.
        turnOnHotspot();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.info(TAG, "onResume");
        // The lost-hotspot UI is applied first, then initScreen rebuilds each part of the screen
        // from the current flags.
        if (isHotspotInterrupted()) {
            logger.info(TAG, "onResume: hotspot was lost");
            updateUiForHotspotBreak();
        }
        initScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.info(TAG, "onDestroy");
        // Teardown happens after super.onDestroy: loadData unsets the replication client listeners
        // and unregisters the Wi-Fi and connection receivers registered in setupViews,
        // turnOnHotspot and showNetworkOrDeviceList.
        loadData();
    }

    @Override
    public void onBackPressed() {
        logger.info(TAG, "onBackPressed");
        // hotspotEnabling is true only while a hotspot enable is in progress: turnOnHotspot sets
        // it, and onHotspotEnabled or onHotspotCancelled clears it. Leaving during that window is
        // blocked with a toast.
        if (hotspotEnabling) {
            Toast.makeText(
                    this,
                    "Please wait until hotspot has started",
                    Toast.LENGTH_SHORT).show();
        }
        else {
            // Outside the enabling window, leaving is handed to ShowHotspotDetailsTask on a new
            // background thread instead of calling super.onBackPressed here.
            ShowHotspotDetailsTask task =
                    new ShowHotspotDetailsTask(this, this);
            new Thread(task).start();
        }
    }

    @Override
    protected void handleNetworkChange() {
        // Network change notifications cause no action on this screen; only whether the device is
        // on the hotspot is logged.
        logger.info(TAG, "handleNetworkConnectionChange ignored, is on device hotspot? " + onHotspot);
    }

    /**
     * Takes one of two paths. If the controller reports the hotspot already on, a picture id and
     * the engine label are taken, replication starts when unbound or discovery starts when bound,
     * and the screen is drawn at once. Otherwise hotspotEnabling is set, a name and password are
     * chosen and an asynchronous enable is issued, whose result arrives in onConnectionChanged or
     * onStopped.
     */
    private void turnOnHotspot() {
        if (!hotspotEnabling && hotspotSupported) {
            HotspotNetworkController hotspotManager =
                    HotspotNetworkController.getInstance();
            hotspotEnabled = hotspotManager.isHotspotEnabled();
            if (hotspotEnabled) {
                // On this branch the picked id is only shown; it does not feed a password, unlike
                // the enabling branch below.
                pictureId = PictureMatcher.getInstance().pickRandomId(false);
                hotspotName =
                        JioReplicationEngine.getSnwLabel(false);
                logger.debug(TAG,
                        "turnOnHotspot: hotspot is already enabled .. mHotspotEnabled? "
                                + hotspotEnabled + ", mHotspotName=" + hotspotName
                                + ", mPeerType? " + peerType + ", picture to show:"
                                + pictureId);
                JioReplicationClient client = JioReplicationClient.getInstance();
                logger.debug(TAG, "turnOnHotspot: repClient=" + client);
                logger.debug(TAG, "turnOnHotspot: isBound? " + client.isEngineBound());
                // Replication is started only when no engine is bound; with a bound engine the
                // device search starts straight away.
                if (!client.isEngineBound()) {
                    logger.info(TAG,
                            "turnOnHotspot: we need to enable replication!");
                    startReplicationService();
                } else {
                    logger.info(TAG, "turnOnHotspot: hotspot on .. will only look for devices when receiver");
                    lookForDevices();
                }
                initScreen();
            }
            else {
                logger.debug(
                        TAG,
                        "turnOnHotspot: hotspot is "
                                + (hotspotEnabled ? "not " : "")
                                + "enabled, mPeerType=" + peerType);
                // Set before the enable request, so onBackPressed and a repeated onStart cannot
                // begin a second attempt while this one runs.
                hotspotEnabling = true;
                if (hotspotName == null) {
                    hotspotName =
                            JioReplicationEngine.getSnwLabel(true);
                }
                String password;
                // Peer type 1 derives the password from a newly picked picture id, so the shown
                // picture and the password stay paired; every other peer type uses the fixed
                // password.
                if (peerType == 1) {
                    pictureId = PictureMatcher.getInstance().pickRandomId(true);
                    password = PictureMatcher.passwordForId(pictureId);
                }
                else {
                    password = "12345678";
                }
                logger.debug(TAG, "turnOnHotspot: mHotspotName=" + hotspotName
                        + ", picture to show:" + pictureId);
                // Enabling is asynchronous. The result comes back through this activity's hotspot
                // callbacks, which clear hotspotEnabling.
                hotspotManager.enable(hotspotName, password, this);
                registerWifiApReceiver();
            }
        }
        else {
            logger.debug(
                    TAG,
                    "turnOnHotspot: not supported? " + !hotspotSupported
                            + ", or is it currently being enabled? " + hotspotEnabling);
        }
    }

    @Override
    public void onConnectionChanged(boolean enabled) {
        logger.debug(TAG, "onHotspotEnabled(" + enabled + ")");
        // The in-progress flag is cleared on success and on failure. After a failed enable,
        // hotspotSupported, hotspotEnabled and hotspotEnabling are all false, which makes
        // isHotspotOff() true.
        hotspotEnabling = false;
        HotspotDetailsActivity.hotspotSupported = enabled;
        hotspotEnabled = enabled;
        if (enabled) {
            logger.debug(TAG, "onHotspotEnabled(" + enabled + ") startReplicationService");
            startReplicationService();
            if (peerType != 1) {
                lookForDevices();
            }
        }
        handler.post(new HotspotEnabledTask(this, enabled));
    }

    @Override
    public void onHotspotChanged(boolean enabled) {
        // Only schedules a refresh on the main thread; no flags change here.
        handler.post(new HotspotRefreshTask(this));
    }

    @Override
    public void onStopped() {
        logger.info(TAG, "onHotspotCancelled");
        hotspotEnabling = false;
        super.onBackPressed();
    }

    /**
     * Rebuilds the screen in a fixed order: signal image, status text, instructions, the network
     * or device list and the continue button. Most steps post runnables to handler, and posts
     * without delay run in the order they were made.
     */
    final void initScreen() {
        logger.info(TAG, "initScreen");
        initHotspotView();
        initStatusText(true);
        addInstructionTextView();
        showNetworkOrDeviceList();
        addContinueButton();
    }

    private void showNetworkOrDeviceList() {
        // transferType 1 gets no list here. For other transfer types, peerType 1 turns the hotspot
        // off and scans for a network to join, while other peer types list discovered devices.
        if (transferType != 1) {
            if (peerType == 1) {
                disableHotspot();
                JioSwitchApplication.prepareWifi();
                initWifiScanning();
                initWifiBroadcastReceiver();
                showWifiNetworks();
            }
            else {
                showDeviceList();
            }
        }
    }

    /**
     * Reads the current scan results filtered to box and device hotspot networks. An existing
     * WifiNetworkAdapter on the list is reused; any other adapter, or none, is replaced by a new
     * one. The list update itself is posted to the main thread.
     */
    final void showWifiNetworks() {
        ArrayList<WifiNetwork> networks =
                getAvailableWifiNetworks(false);
        ListView listview = (ListView) findViewById(android.R.id.list);
        ListAdapter adapter = listview.getAdapter();
        if (adapter == null || !(adapter instanceof WifiNetworkAdapter)) {
            adapter = new WifiNetworkAdapter(this);
        }
        showWifiList(listview, adapter, networks);
    }

    private void showWifiList(ListView listView, ListAdapter adapter, ArrayList<WifiNetwork> networks) {
        logger.debug(TAG, "showWifiList: should be shown? " + (!hotspotEnabling && !hotspotSupported));
        handler.post(new WifiListUpdateTask(this, adapter, networks,  listView));
    }

    /**
     * Builds a new adapter from the replication client's current groups on each call, so
     * onPeerDeviceAdded refreshes the list by calling this again.
     */
    private void showDeviceList() {
        logger.info(TAG, "showDeviceList");
        ArrayList<JioPeerDevice> advertisedDevices = JioReplicationClient
                .getInstance().getAvailableGroups();
        logger.info(TAG, "showDeviceList: advertisedDevices=" + advertisedDevices);
        PeerDeviceAdapter mDeviceAdapter =
                new PeerDeviceAdapter(this, advertisedDevices);
        // set list adapter on the main thread
        handler.post(new WifiListShowTask(this, advertisedDevices, mDeviceAdapter));
    }

    @Override
    public void onNetworkSelected(WifiNetwork network) {
        if (network == null) {
            continueButton.setEnabled(false);
        }
        else {
            logger.debug(TAG, "onWifiNetworkSelected: " + network.getSsid()
                    + ", isKnown? "
                    + network.hasValidId() + ", isHotspot? " + network.isHotspot()
                    + ", is connected? " + network.isConnected());
            if (network.hasValidId() || network.isHotspot()) {
                selectNetwork(network);
            }
            else if (network.isConnected()){
                findViewById(R.id.list_progress).setVisibility(View.INVISIBLE);
                continueButton.setVisibility(View.VISIBLE);
                continueButton.setEnabled(true);
            }
            else {
                String ssid = network.getSsid();
                int netId = -1;
                boolean ok = false;
                // Only box networks are configured without asking; for any other unconfigured
                // network ok stays false and the password dialog opens.
                if (network.isBox()) {
                    WifiConfiguration wifiConfig =
                            new WifiConfiguration();
                    // SSID and preSharedKey are wrapped in double quotes, which WifiConfiguration
                    // reads as plain text; for a network named Box1 the SSID field holds "Box1"
                    // with the quotes.
                    wifiConfig.SSID = '\"' + ssid + '\"';
                    wifiConfig.preSharedKey = "\"12345678\"";
                    wifiConfig.status = WifiConfiguration.Status.ENABLED;
                    // An update is tried first; when it returns -1 the same configuration is added
                    // as a new network, and any id other than -1 counts as success.
                    netId = wifiManager.updateNetwork(wifiConfig);
                    ok = netId != -1;
                    if (!ok) {
                        logger.debug(TAG,
                                "onWifiNetworkSelected: couldn't update network " + ssid
                                        + " - need to add");
                        netId = wifiManager.addNetwork(wifiConfig);
                        ok = netId != -1;
                    }
                    logger.debug(TAG, "onWifiNetworkSelected: network " + ssid
                            + " added/updated? " + ok);
                }
                if (ok) {
                    handler.post(new ListStatusEnablingTask(this));
                    // ok is reused: it first records the add or update, then the save result, then
                    // the enable result. enableNetwork runs even if saving fails, and true as its
                    // second argument disables the other configured networks so the device joins
                    // this one.
                    ok = wifiManager.saveConfiguration();
                    logger.debug(TAG, "onWifiNetworkSelected: saved network configuration? " + ok);
                    ok = wifiManager.enableNetwork(netId, true);
                    logger.debug(TAG, "onWifiNetworkSelected: enable called? " + ok);
                }
                else {
                    // could not update network
                    loginToNetwork(ssid);
                }
            }
        }
    }

    /**
     * The field is written before the null check, so a null argument clears the selection and
     * posts nothing.
     */
    private void selectNetwork(WifiNetwork network) {
        selectedNetwork = network;
        if (selectedNetwork != null) {
            logger.debug(TAG, "onNetworkSelected");
            handler.post(new NetworkSelectRunnable(this, network));
        }
    }

    /**
     * The dialog tag must match the one onPasswordEntered looks up, or the dialog cannot be found
     * and dismissed there.
     */
    private void loginToNetwork(String network) {
        logger.debug(TAG, "loginToNetwork(" + network + ")");
        WifiPasswordInputDialogFragment.newInstance(network).show(
                getSupportFragmentManager(),
                "WifiPasswordInputDialogFragment");
    }

    @Override
    public void onPasswordEntered(String ssid, String password) {
        logger.debug(TAG, "onPasswordEntered() for " + ssid);
        int netId = -1;
        if (ssid != null && password != null) {
            boolean ok = false;
            if (ssid.length() > 0 && password.length() > 0) {
                Fragment fragment =
                        getSupportFragmentManager()
                                .findFragmentByTag("WifiPasswordInputDialogFragment");
                if (fragment != null) {
                    WifiPasswordInputDialogFragment passwordInput =
                            (WifiPasswordInputDialogFragment) fragment;
                    passwordInput.dismiss();
                }
                // Same quoted format and update-then-add order as in onNetworkSelected, with the
                // entered password in place of the fixed key.
                WifiConfiguration wifiConfig = new WifiConfiguration();
                wifiConfig.SSID = '\"' + ssid + '\"';
                wifiConfig.preSharedKey =
                        '\"' + password + '\"';
                wifiConfig.status = WifiConfiguration.Status.ENABLED;
                netId = wifiManager.updateNetwork(wifiConfig);
                ok = netId != -1;
                if (!ok) {
                    logger.debug(TAG,
                            "onWifiNetworkSelected: couldn't update network " + ssid
                                    + " - need to add");
                    netId = wifiManager.addNetwork(wifiConfig);
                }
                ok = netId != -1;
                logger.debug(TAG, "onPasswordEntered() added/updated network " + ssid + "? " + ok);
            }
            // Success is judged by netId alone; the save and enable results are only logged.
            if (netId != -1) {
                boolean save = wifiManager.saveConfiguration();
                logger.debug(TAG, "onPasswordEntered() saved network configuration? " + save);

                boolean enable = wifiManager.enableNetwork(netId, true);
                logger.debug(TAG, "onPasswordEntered(" + ssid + ") enable called? " + enable);
            }
            else {
                Toast.makeText(this, "Failed to connect to " + ssid,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentByTag("WifiPasswordInputDialogFragment");
            if (fragment != null) {
                WifiPasswordInputDialogFragment passwordInput = (WifiPasswordInputDialogFragment) fragment;
                passwordInput.dismiss();
            }
        }
    }

    /**
     * startScan only requests a scan; results arrive later as a scan results broadcast, which the
     * receiver set up in initWifiBroadcastReceiver picks up. wifiManager is set here so later
     * calls can use it.
     */
    private void initWifiScanning() {
        logger.debug(TAG, "initWifiScanning");
        wifiScanning = true;
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        final boolean startScan = wifiManager.startScan();
        logger.debug(TAG, "initWifiScanning: scan requested? " + startScan);
    }

    private void disableHotspot() {
        HotspotNetworkController hotspotManager =
                HotspotNetworkController.getInstance();
        // Only an enabled hotspot is turned off; the disable result is logged and not acted on.
        if (hotspotManager.isEnabled()) {
            boolean onOff = hotspotManager.disable();
            logger.debug(TAG, "disableHotspot: hotspot controller turned off? " + (onOff ? "YES" : "NO"));
        }
    }

    /**
     * Returns the scanned networks as WifiNetwork entries, one per SSID, sorted by
     * WifiNetworkComparator. With whatExcept false only box and device hotspot SSIDs are kept;
     * true keeps every scan result but still flags box and hotspot ones. Each entry gets its
     * configured id, or -1, and a connected flag when its SSID equals the current connection's.
     * Wi-Fi off or no scan results give an empty list.
     */
    private ArrayList<WifiNetwork> getAvailableWifiNetworks(boolean whatExcept) {
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        logger.debug(TAG, "getAvailableWifiNetworks: mWifiEnabled? " + wifiEnabled);
        ArrayList<WifiNetwork> list =
                new ArrayList<WifiNetwork>();
        if (wifiEnabled) {
            ArrayList<WifiConfiguration> configured =
                    (ArrayList<WifiConfiguration>) wifiManager
                            .getConfiguredNetworks();
            ArrayList<ScanResult> scanResults =
                    (ArrayList<ScanResult>) wifiManager.getScanResults();
            if (scanResults != null && !scanResults.isEmpty()) {
                WifiInfo connectedWifiInfo = wifiManager.getConnectionInfo();
                logger.debug(TAG,
                        "getAvailableWifiNetworks: connectedWifiInfo = "
                                + connectedWifiInfo);
                String connectedWifiSSID = getConnectedSsid(connectedWifiInfo);
                logger.debug(TAG,
                        "getAvailableWifiNetworks: connectedWifiSSID = "
                                + connectedWifiSSID);
                for (ScanResult result : scanResults) {
                    final WifiNetwork newNetwork = new WifiNetwork();
                    newNetwork.updateFromScan(result);
                    boolean isBoxNetwork =
                            BoxNetworkController.matchesSsid(result.SSID);
                    boolean isDeviceHotspot =
                            HotspotNetworkController.isSsidValid(result.SSID);
                    if (isBoxNetwork || isDeviceHotspot || whatExcept) {
                        newNetwork.setBox(isBoxNetwork);
                        newNetwork.setHotspot(isDeviceHotspot);
                        int netId = findNetworkId(configured, result);
                        newNetwork.setId(netId);
                        // The connected SSID has its quotes stripped in getConnectedSsid, so it
                        // can be compared with the unquoted scan SSID.
                        if (connectedWifiSSID != null && result.SSID.equals(connectedWifiSSID)) {
                            newNetwork.setConnected(true);
                            logger.debug(TAG, "connectedWifiSSID " + connectedWifiSSID
                                    + " is connected? " + newNetwork.isConnected());
                        }
                        // A device hotspot this device is already joined to has its configured
                        // network disabled, using the id found by findNetworkId.
                        if (isDeviceHotspot && newNetwork.isConnected()) {
                            logger.debug(TAG,
                                    "getAvailableWifiNetworks: isDeviceHotspot? "
                                            + isDeviceHotspot
                                            + ", is a network connected? "
                                            + newNetwork.isConnected());
                            wifiManager.disableNetwork(netId);
                        }
                        // Scan results are merged by SSID. Several access points with one SSID
                        // give a single entry, and it is replaced only when isStrongerThan says the
                        // new one is better.
                        int index = indexOfNetwork(newNetwork, list);
                        if (index >= 0) {
                            if (newNetwork.isStrongerThan(list
                                    .get(index))) {
                                list.set(index, newNetwork);
                            }
                        }
                        else {
                            list.add(newNetwork);
                        }
                        logger.debug(TAG,
                                "getAvailableWifiNetworks: added newNetwork "
                                        + newNetwork.getSsid()
                                        + ", is device hotspot? "
                                        + newNetwork.isHotspot()
                                        + ", is box network? "
                                        + newNetwork.isBox());
                    }
                }
                Collections.sort(list, new WifiNetworkComparator());
            }
            else {
                logger.info(TAG, "getAvailableWifiNetworks: no scan results");
            }
        }
        else {
            logger.debug(TAG, "getAvailableWifiNetworks: wifi is not enabled");
        }
        return list;
    }

    /**
     * Turns the connection info into a bare SSID or null. Every double quote is removed, so
     * "Office" becomes Office, and the placeholder <unknown ssid>, reported when no SSID is
     * available, becomes null.
     */
    private String getConnectedSsid(WifiInfo connectionInfo) {
        String connectedWifiSSID = null;
        if (connectionInfo != null) {
            connectedWifiSSID = connectionInfo.getSSID();
            if (connectedWifiSSID != null) {
                connectedWifiSSID = connectedWifiSSID.replace("\"", "");
                if (connectedWifiSSID.equals("<unknown ssid>")) {
                    connectedWifiSSID = null;
                }
            }
        }
        return connectedWifiSSID;
    }

    /**
     * Returns the id of the first saved configuration whose quoted SSID equals the scan SSID and
     * whose BSSID is either unset or equal to the scan BSSID. A null or empty list, a null result
     * or no match gives -1. Example: a scan of Net matches a saved "Net" that has no BSSID.
     */
    private int findNetworkId(ArrayList<WifiConfiguration> configured, ScanResult result) {
        int netId = -1;
        if (configured != null && !configured.isEmpty() && result != null) {
            for (WifiConfiguration config : configured) {
                if (('\"' + result.SSID + '\"').equals(config.SSID)) {
                    if (config.BSSID == null || config.BSSID.equals(result.BSSID)) {
                        netId = config.networkId;
                        break;
                    }
                }
            }
        }
        return netId;
    }

    /**
     * Linear search by SSID equality that returns -1 when no entry shares the SSID;
     * getAvailableWifiNetworks relies on it to keep one entry per SSID.
     */
    private int indexOfNetwork(WifiNetwork network, ArrayList<WifiNetwork> list) {
        int index = -1;
        for (WifiNetwork net : list) {
            if (net.getSsid().equals(network.getSsid())) {
                index = list.indexOf(net);
                break;
            }
        }
        return index;
    }

    /**
     * Creates and registers the receiver once; while wifiBroadcastReceiver is non-null later calls
     * do nothing. The one receiver is registered under both filters.
     */
    private void initWifiBroadcastReceiver() {
        if (wifiBroadcastReceiver == null) {
            logger.info(
                    TAG,
                    "initWifiBroadcastReceiver: mWFBroadcastReceiver="
                            + wifiBroadcastReceiver);
            wifiBroadcastReceiver =
                    new WifiStateReceiver2(this);
            if (wifiBroadcastReceiver != null) {
                registerReceiver(wifiBroadcastReceiver, stateChangeFilter);
                registerReceiver(wifiBroadcastReceiver, scanResultsFilter);
            }
        }
    }

    /**
     * A single unregisterReceiver call drops both filter registrations. The field is cleared only
     * on success, and an exception, such as for a receiver that is not registered, is swallowed so
     * teardown continues.
     */
    private void removeWifiBroadcastReceiver() {
        logger.debug(TAG, "removeWifiBroadcastReceiver: mWFBroadcastReceiver=" + wifiBroadcastReceiver);
        if (wifiBroadcastReceiver != null) {
            try {
                logger.debug(TAG, "removeWifiBroadcastReceiver: unregisterReceiver " + wifiBroadcastReceiver);
                unregisterReceiver(wifiBroadcastReceiver);
                wifiBroadcastReceiver = null;
            }
            catch (Exception e) {/* ignore */
            }
        }
    }

    /**
     * The image setup is posted, so it runs on the main thread after anything posted earlier.
     */
    private void initHotspotView() {
        handler.post(new BackgroundImageRunnable(this));
    }

    @SuppressLint("NewApi")
    void setSignalAlpha(int alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            signalImage.setAlpha(alpha);
        }
        else {
            signalImage.setImageAlpha(alpha);
        }
    }

    /**
     * The view is looked up and styled on each call; the flag goes unchanged to
     * HotspotStatusUpdater, with initScreen passing true and gotoWifiSelectionScreen passing
     * false.
     */
    private void initStatusText(boolean hardcode) {
        statusText =
                transferHelper.asTextView(
                        findViewById(R.id.hotspotStatus),
                        TextFormatter.robotoRegular);
        handler.post(new HotspotStatusUpdater(this, hardcode));
    }

    /**
     * Fills the hotspot_details string with the current hotspotName and the fixed password text.
     */
    final String getHotspotDetailsText() {
        return getString(
                R.string.hotspot_details,
                hotspotName,
                "12345678");
    }

    /**
     * Shows the frame for signalLevel, then moves the level one step, reversing at the ends.
     * Starting from 0 with step 1, successive calls show frames 0, 1, 2, 3, 4, 3, 2, 1, 2 and so
     * on; 0 appears only on the first call, because the turn at 1 sends the level back up.
     */
    final void updateSignalIcon() {
        int icon;
        switch (signalLevel) {
            case 1:
                icon = R.drawable.snw_wifi_0003_002;
                break;
            case 2:
                icon = R.drawable.snw_wifi_0002_003;
                break;
            case 3:
                icon = R.drawable.snw_wifi_0001_004;
                break;
            case 4:
                icon = R.drawable.snw_wifi_0000_005;
                break;
            default:
                icon = R.drawable.snw_wifi_0004_001;
                break;
        }
        signalImage.setImageDrawable(getResources().getDrawable(
                icon));
        setSignalAlpha(100);
        if (signalLevel == 4) {
            signalStep = -1;
        }
        if (signalLevel == 1) {
            signalStep = 1;
        }
        signalLevel += signalStep;
    }

    private void addInstructionTextView() {
        logger.debug(TAG,
                "addInstructionTextView: sender? " + (transferType == 0)
                        + ", sHotspotSupported? " + hotspotSupported);
        handler.post(new InstructionTextUpdater(this));
    }

    /**
     * True only when the hotspot is not on, not being enabled and not supported; any one of these
     * flags set makes it false.
     */
    final boolean isHotspotOff() {
        return !hotspotEnabled && !hotspotEnabling && !hotspotSupported;
    }

    final String getInstructionApText() {
        return getString(
                        R.string.hotspot_instruction_ap,
                        hotspotName);
    }

    final String getInstructionDeviceText() {
        return getString(
                R.string.hotspot_instruction_device,
                JioReplicationEngine.getLocalDevice().getDescription(false));
    }

    /**
     * Discovery is requested only when transferType is not 0 and this activity has not already
     * started a search.
     */
    private void lookForDevices() {
        logger.info(TAG, "lookForDevices: DISCOVERY mTransferType=" + transferType);
        if (transferType != 0) {
            logger.info(TAG, "lookForDevices: DISCOVERY .. looking already? " + isDiscovering);
            if (!isDiscovering) {
                isDiscovering = true;
                JioReplicationClient
                        .getInstance().lookForNearByDevices();
                logger.debug(TAG, "lookForDevices: DISCOVERY looking");
            }
        }
    }

    @Override
    public void onDeviceSelected(JioPeerDevice advertiser) {
        logger.info(TAG, "onDeviceSelected: " + advertiser);
        targetDevice = advertiser;
        continueButton.setEnabled(true);
    }

    /**
     * When the button exists its enabled state is recomputed: on if the hotspot is up or a network
     * was selected. Before it exists, its setup is posted instead; onNetworkSelected and
     * onDeviceSelected use continueButton directly and assume it is already set.
     */
    private void addContinueButton() {
        logger.debug(TAG, "addContinueButton: mHotspotEnabled? " + hotspotEnabled);
        logger.debug(TAG, "addContinueButton: mSelectedNetwork? " + selectedNetwork);
        if (continueButton != null) {
            continueButton.setEnabled(hotspotEnabled
                    || selectedNetwork != null);
        }
        else {
            handler.post(new ContinueButtonInitializer(this));
        }
    }

    /**
     * Writes picture id, selected SSID (null when nothing is selected), hotspot name and this
     * activity's own intent as the return target over the incoming extras, then opens picture
     * matching.
     */
    final void showPictureMatchingActivity() {
        Bundle b = getIntentExtras();
        if (b == null) {
            b = new Bundle();
        }
        String ssid =
                selectedNetwork == null ? null : selectedNetwork.getSsid();
        logger.debug(TAG, "showPictureMatchingActivity: SSID=" + ssid + ", mPictureId=" + pictureId);
        b.putInt(
                "com.zenlerio.jio.jioswitch.picture.matching.show.picture",
                pictureId);
        b.putString("com.zenlerio.jio.jioswitch.ssid", ssid);
        b.putString("com.zenlerio.jio.jioswitch.hotspot_name", hotspotName);
        b.putParcelable("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
        Intent intent = new Intent(this, PictureMatchingActivity.class);
        intent.putExtras(b);
        startActivityIntent(intent, true);
    }

    @Override
    public void onPictureMatchingStart(String peerId) {
        logger.info(TAG, "receivedPictureMatchingStart(" + peerId + ")");
        sendPictureId(peerId);
        logger.info(TAG, "receivedPictureMatchingStart(" + peerId + ") now mAllJoynPeerDevice=" + targetDevice);
        Bundle b = getIntentExtras();
        if (b == null) {
            b = new Bundle();
        }
        b.putInt("com.zenlerio.jio.jioswitch.transfer_type", transferType);
        b.putParcelable(
                "com.zenlerio.jio.jioswitch.target_device", targetDevice);
        b.putParcelable("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
        Intent intent = new Intent(this, PictureMatchingActivity.class);
        intent.putExtras(b);
        logger.debug(TAG, "receivedPictureMatchingStart: goto picture matching screen");
        startActivityIntent(intent, true);
    }

    private void sendPictureId(String pictureId) {
        // The peer id of the start message is recorded on targetDevice only when both are known; otherwise it is
        // dropped.
        if (targetDevice != null && pictureId != null) {
            targetDevice.setPeerId(pictureId);
        }
    }

    @Override
    public void onPictureMatchingSelection(String peerId, int imageId) {
        logger.info(TAG, "receivedPictureMatchingSelection(" + peerId + "," + imageId
                + ") IGNORE");
    }

    @Override
    public void onConnectionConfirmed(String peerId, int imageId) {
        logger.info(TAG, "receivedCompletePictureMatching(" + peerId + "," + imageId
                + ") IGNORE");
    }

    /**
     * Like showPictureMatchingActivity, but carries the transfer type instead of the SSID and
     * hotspot name, and opens the nearby devices screen.
     */
    final void showNearByDevicesActivity() {
        Bundle b = getIntentExtras();
        if (b == null) {
            b = new Bundle();
        }
        logger.info(TAG, "showNearByDevicesActivity: mPictureId=" + pictureId);
        b.putInt(
                "com.zenlerio.jio.jioswitch.picture.matching.show.picture",
                pictureId);
        b.putInt("com.zenlerio.jio.jioswitch.transfer_type", transferType);
        b.putParcelable("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
        Intent intent = new Intent(this, JioNearByDevicesActivity.class);
        intent.putExtras(b);
        startActivityIntent(intent, true);

    }

    @Override
    public void onButtonClicked(Button sender) {
        switch (getButtonTag(sender)) {
            case R.string.button_cancel:
            case R.string.button_ok:
            case R.string.exit_confirm_no:
                logger.debug(TAG, "onButtonPressed: do nothing just close the dialog");
                break;
            case R.string.dialog_connection_loss_ok_button:
                logger.debug(TAG, "onButtonPressed.connection_loss_ok_button");
                gotoConnectionControl();
                break;
            case R.string.dialog_hotspot_not_supported_button:
                logger.debug(
                        TAG,
                        "onButtonPressed.dialog_hotspot_not_supported_button: sHotspotSupported="
                                + hotspotSupported + ", mHotspotEnabled=" + hotspotEnabled);
                // A saved preferred box SSID decides the path: without one the user picks a
                // network from the scan list; with one a please-wait view is shown with the
                // current time and a retry is posted to the main thread.
                String savedSSID = JioSwitchApplication.getStringPreference(
                        "com.zenlerio.jio.jioswitch.preferred_box_ssid", null);
                logger.debug(TAG,
                        "onButtonPressed.dialog_hotspot_not_supported_button: preferredSSID=" + savedSSID);
                if (savedSSID == null) {
                    gotoWifiSelectionScreen();
                } else {
                    long when = System.currentTimeMillis();
                    logger.info(
                            TAG,
                            "onButtonPressed.dialog_hotspot_not_supported_button: turnOnPleaseWait ["
                                    + when + "]");
                    turnOnPleaseWait(when);
                    handler.post(new HotspotRetryTask(this));
                }
                break;
            case R.string.dialog_hotspot_failure_button:
                logger.debug(TAG, "onButtonPressed.dialog_hotspot_failure_button");
                // The screen is rebuilt before the retry. The retry runs only if hotspotEnabling
                // was cleared by the earlier failed attempt.
                initScreen();
                turnOnHotspot();
                break;
            default:
                super.onButtonClicked(sender);
                break;
        }
    }

    /**
     * Switches the screen to network selection with the same Wi-Fi steps as the peerType 1 branch
     * of showNetworkOrDeviceList, without turning the hotspot off, and with the status text built
     * with the false flag.
     */
    final void gotoWifiSelectionScreen() {
        logger.debug(TAG, "gotoWifiSelectionScreen");
        JioSwitchApplication.prepareWifi();
        initWifiScanning();
        initWifiBroadcastReceiver();
        initStatusText(false);
        addInstructionTextView();
        showWifiNetworks();
        addContinueButton();
    }

    /**
     * The callback is attached before enable() is called, so it is in place when the box
     * controller starts.
     */
    final void connectToBoxNetwork() {
        logger.debug(TAG, "connectToBoxNetwork:" );
        BoxNetworkController boxEnabler =
                BoxNetworkController.getInstance();
        boxEnabler.setListener(new BoxConnectionCallback(this));
        boxEnabler.enable();
    }

    @Override
    protected void setupViews() {
        logger.debug(TAG, "addListeners sHotspotSupported? " + hotspotSupported
                + ", transfer type: " + transferType);
        JioReplicationClient repClient = JioReplicationClient.getInstance();
        repClient.setDeviceDiscoveryListener(this);
        repClient.setPicturePairingListener(this);
        if (hotspotSupported) {
            logger.debug(TAG, "addListeners registerWifiAPBroadcastReceiver");
            registerWifiApReceiver();
        }
        else {
            registerConnectionListener(true);
        }
    }

    @Override
    protected void loadData() {
        logger.debug(TAG, "clearListeners");
        JioReplicationClient.getInstance().unsetPicturePairingListener(this);
        JioReplicationClient.getInstance().unsetDeviceDiscoveryListener(this);
        removeWifiBroadcastReceiver();
        unregisterConnectionListener();
        unregisterWifiApReceiver();
    }

    @Override
    protected Fragment getCurrentFragment() {
        return null;
    }

    @Override
    public void onPeerDeviceAdded(JioPeerDevice device) {
        logger.debug(TAG, "PGM devicePresenceUpdate: " + device + " mIsVisible:" + isVisible);
        if (!isValidTransport(device)) {
            logger.info(TAG, "devicePresenceUpdate: ... THIS IS NOT A VALID TRANSPORT .. is app up-to-date?");
            showInvalidTransportDialog();
        }
        else if (transferType != 1 && peerType != 1) {
            showDeviceList();
        }
    }

    @Override
    public void onPeerDeviceRemoved(JioPeerDevice device) {
        if (device == null) {
            logger.info(TAG, "deviceConnectionUpdate: PEER IS NOT CONNECTED");
        }
        else if (!isValidTransport(device)) {
            logger.debug(
                    TAG,
                    "deviceConnectionUpdate: this peer is out of date don't connect - dialog should already be displayed");
        }
        else {
            logger.debug(TAG, "deviceConnectionUpdate: updated device: " + device + ", this device: " + JioReplicationClient.getEngineDevice());
            String peerId = device == null ? null : device.getPeerId();
            String myPeerId =
                    JioReplicationClient.getEngineDevice().getPeerId();
            logger.debug(TAG, "deviceConnectionUpdate: peerId=" + peerId + ", myPeerId=" + myPeerId);
            logger.debug(TAG, "deviceConnectionUpdate: is the hotspot actually enabled? "
                    + hotspotEnabled);
            if (transferType == 0) {
                logger.debug(TAG, "deviceConnectionUpdate: SENDER SIDE IGNORES CONNECTIONS");
            }
            else if (hotspotEnabled && peerId != null) {
                // connect with matching device
                if (!peerId.equals(myPeerId)) {
                    Bundle b = getIntentExtras();
                    if (b == null) {
                        b = new Bundle();
                    }
                    b.putInt(
                            "com.zenlerio.jio.jioswitch.transfer_type",
                            transferType);
                    b.putParcelable("com.zenlerio.jio.jioswitch.target_device", device);
                    b.putParcelable("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
                    Intent intent = new Intent(this, PictureMatchingActivity.class);
                    intent.putExtras(b);
                    startActivityIntent(intent, true);
                }
            }
        }
    }

    /**
     * Starts the replication service with the services from getServicesToStart and the current
     * hotspot state; a null component means the service did not start, which is only logged.
     */
    final void startReplicationService() {
        logger.info(TAG, "startReplicationService");
        ComponentName component =
                JioSwitchApplication.startReplicationService(getServicesToStart(), true, isHotspotEnabled());
        logger.debug(TAG,
                "startReplicationService: HotspotNetworkController.onConnected: replication service started? "
                        + (component == null ? "NO" : "YES"));
    }
}
