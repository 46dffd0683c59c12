/*
 * Lets the user pick a Wi-Fi network for a transfer and then moves on to the next screen. Each
 * resume turns off the device hotspot, takes the app's Wi-Fi lock, requests a scan and registers a
 * receiver for network state and scan results. It then posts a task that rebuilds the network list
 * fragment from the scan results. The list calls back onNetworkSelected, which enables a
 * configured network or asks for a password, and onContinue, which stops scanning, starts the
 * replication service and hands over to picture matching, to the intent from the extras, or
 * finishes with RESULT_OK. Pausing unregisters the receiver, and the resumed flag gates list
 * refreshes both when they are posted and when they run.
 */
package com.zenlerio.jio.switchapp.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import android.widget.Toast;

import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.WifiNetwork;
import com.zenlerio.jio.switchapp.model.WifiNetworkComparator;
import com.zenlerio.jio.switchapp.utils.BoxNetworkController;
import com.zenlerio.jio.switchapp.utils.GoogleAnalyticsHelper;
import com.zenlerio.jio.switchapp.utils.HotspotNetworkController;
import com.zenlerio.jio.switchapp.ui.transfer.WifiListFragment;
import com.zenlerio.jio.switchapp.ui.transfer.WifiListListener;
import com.zenlerio.jio.switchapp.ui.transfer.WifiPasswordInputDialogFragment;
import com.zenlerio.jio.switchapp.ui.transfer.WifiPasswordListener;

import java.util.ArrayList;
import java.util.Collections;

public class WifiConnectionActivity extends JioBaseActivity implements WifiListListener,
        WifiPasswordListener {

    static final Logger logger = Logger.getInstance();
    private static final GoogleAnalyticsHelper analytics = GoogleAnalyticsHelper.getInstance();

    /**
     * Assigned in initWifiScanning on each resume. The list task, onNetworkSelected and
     * onPasswordEntered all use it, so they depend on onResume having run first.
     */
    WifiManager wifiManager;
    /**
     * Set by both list callbacks and passed into each new list fragment, so the choice survives
     * list rebuilds.
     */
    private WifiNetwork selectedNetwork; // selected box/other wifi network
    /**
     * peerType and transferType come from the launch extras. They are -1 when the key is missing
     * and stay 0 when there are no extras at all, and they are copied unchanged into the intent
     * for the next screen.
     */
    private int peerType;
    private int transferType;
    /**
     * Made on the thread that constructs the activity, so posted tasks run on that thread's queue
     * after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Set only when the NEXT_ACTIVITY extra holds an Intent. When it is null, onContinue finishes
     * with RESULT_OK unless the network is a device hotspot.
     */
    Intent nextActivityIntent;
    /**
     * Package-visible and only read in this class. While it is false, getAvailableWifiNetworks
     * returns an empty list, so no nearby networks are listed.
     */
    boolean wifiEnabled;
    /**
     * Passed as includeHotspots to getAvailableWifiNetworks. When true, networks that are neither
     * box networks nor device hotspots are listed too.
     */
    private boolean openNetworksAccepted;
    /**
     * Description of the local replication device, read once in onCreate and handed to each list
     * fragment.
     */
    private String deviceId;
    /**
     * One receiver is registered under both filters, so it gets network state changes as well as
     * scan-result broadcasts.
     */
    private final IntentFilter stateChangeFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    private final IntentFilter scanResultsFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    /**
     * Guards unregisterReceiver, so a second removal (for example onPause after onContinue or
     * onBackPressed) skips the call.
     */
    private boolean receiverRegistered;
    private BroadcastReceiver wifiReceiver;
    /**
     * True only between onResume and onPause.
     */
    private boolean resumed;
    /**
     * Reset to 0 each time a usable network is selected.
     */
    int attemptCount;
    /**
     * Set true when a scan is requested and false on continue, stop and destroy.
     */
    boolean scanning;

    @Override
    protected Fragment getCurrentFragment() {
        // the fragment is created & managed by this activity
        return null;
    }

    @Override
    protected void setupViews() {
        // noop
    }

    @Override
    protected void loadData() {
        // noop
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.info("WifiConnectionActivity", "onCreate");
        setContentView(R.layout.activity_fragment);
        // Keeps the screen on while the user waits for scans and connections.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Bundle extras = getIntent().getExtras();
        // Without extras, peerType, transferType and openNetworksAccepted keep their defaults of
        // 0, 0 and false, and nextActivityIntent stays null.
        if (extras != null) {
            peerType = extras.getInt("com.zenlerio.jio.jioswitch.peer_type", -1);
            transferType = extras.getInt("com.zenlerio.jio.jioswitch.transfer_type", -1);
            openNetworksAccepted = extras.getBoolean("com.zenlerio.jio.jioswitch.open_networks_accepted", false);
            logger.debug("WifiConnectionActivity", "onCreate: mPeerType? " + peerType + ", mTransferType=" + transferType + ", mOpenNetworksAccepted? " + openNetworksAccepted);
            Object nextActivity = extras.get("com.zenlerio.jio.jioswitch.NEXT_ACTIVITY");
            logger.debug("WifiConnectionActivity", "onCreate: next activity " + nextActivity);
            // The instanceof test already fails for null; any extra that is not an Intent leaves
            // nextActivityIntent null.
            if (nextActivity != null && nextActivity instanceof Intent) {
                nextActivityIntent = (Intent) nextActivity;
            }
        }
        deviceId = JioReplicationEngine.getLocalDevice().getDescription(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.info("WifiConnectionActivity", "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.info("WifiConnectionActivity", "onResume");
        // Set before showWifiList, which posts nothing while resumed is false.
        resumed = true;
        // The hotspot is switched off and the Wi-Fi lock taken before the scan is requested, and
        // the receiver is registered before the list is posted.
        disableHotspot();
        JioSwitchApplication.acquireWifiLock();
        // Assigns wifiManager, which the posted list task reads, so this must run before
        // showWifiList.
        initWifiScanning();
        registerWifiReceiver();
        showWifiList();
        logger.info("WifiConnectionActivity", "onResume DONE");
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger.info("WifiConnectionActivity", "onPause");
        // Clearing the flag makes an already posted ShowWifiListTask skip its fragment replace.
        resumed = false;
        removeWifiBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        logger.debug("WifiConnectionActivity", "onStop");
        super.onStop();
        // Only the flag changes; no scan request is withdrawn here.
        scanning = false;
    }

    @Override
    protected void onDestroy() {
        logger.debug("WifiConnectionActivity", "onDestroy");
        super.onDestroy();
        scanning = false;
    }

    private void disableHotspot() {
        HotspotNetworkController eeController = HotspotNetworkController.getInstance();
        // Only an enabled hotspot is turned off. The result of disable is just logged, and
        // scanning goes ahead either way.
        if (eeController.isEnabled()) {
            boolean turnedOff = eeController.disable();
            logger.info("WifiConnectionActivity", "disableHotspot: hotspot controller turned off? " + (turnedOff ? "YES" : "NO"));
        }
    }

    /**
     * Runs later on the handler, so resumed is checked again: the activity may have paused between
     * the post and the run. Each run builds a fresh list from the current connection and scan
     * results and replaces the list shown.
     */
    private final class ShowWifiListTask implements Runnable {
        @Override
        public void run() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (resumed) {
                // Connection info is read when the task runs, not when it was posted, so the list
                // reflects the connection at that moment.
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                Fragment newFrag = createWifiListFragment(wifiInfo);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, newFrag);
                // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws
                // after state is saved; a lost replace is redone by the next onResume, which posts
                // the task again.
                transaction.commitAllowingStateLoss();
            } else {
                logger.warn("WifiConnectionActivity", "showWifiList: unexpected state, previous activity must have gone to the background");
            }
        }
    }

    final void showWifiList() {
        logger.warn("WifiConnectionActivity", "showWifiList");
        if (resumed) {
            // Each call queues its own rebuild, so several calls in a row each replace the
            // fragment and the last one to run wins.
            handler.post(new ShowWifiListTask());
            logger.warn("WifiConnectionActivity", "showWifiList: REQUESTED");
        }
    }

    /**
     * Builds a new list fragment from the current connection, the filtered nearby networks, the
     * device id and the last selection; nothing is cached between calls.
     */
    Fragment createWifiListFragment(WifiInfo wifiInfo) {
        logger.info("WifiConnectionActivity", "createWifiListFragment: connectedWifiInfo=" + wifiInfo);
        ArrayList<WifiNetwork> nearby = getAvailableWifiNetworks(openNetworksAccepted);
        return WifiListFragment.newInstance(wifiInfo, nearby, deviceId, selectedNetwork);
    }

    private void initWifiScanning() {
        logger.debug("WifiConnectionActivity", "initWifiScanning");
        scanning = true;
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // startScan only requests a scan. Results arrive later as a scan-results broadcast to the
        // receiver registered next, and when it returns false the list uses whatever scan results
        // the manager already holds.
        boolean scanResult = wifiManager.startScan();
        logger.debug("WifiConnectionActivity", "initWifiScanning: scan requested? " + scanResult);
    }

    private void registerWifiReceiver() {
        // A new receiver on each resume; removeWifiBroadcastReceiver drops the reference after
        // unregistering, so each resume/pause pair adds and removes one receiver.
        wifiReceiver = new WifiStateReceiver(this);
        // A receiver registered under two filters is removed by a single unregisterReceiver call.
        registerReceiver(wifiReceiver, stateChangeFilter);
        registerReceiver(wifiReceiver, scanResultsFilter);
        receiverRegistered = true;
    }

    private void removeWifiBroadcastReceiver() {
        logger.info("WifiConnectionActivity", "removeWifiBroadcastReceiver");
        if (receiverRegistered) {
            // Any exception from unregisterReceiver, such as the IllegalArgumentException for a
            // receiver that is not registered, is dropped, and the flag is cleared regardless.
            try {
                logger.debug("WifiConnectionActivity", "removeWifiBroadcastReceiver: unregisterReceiver " + wifiReceiver);
                unregisterReceiver(wifiReceiver);
            } catch (Exception e) {
                // ignored
            }
            receiverRegistered = false;
        }
        // The reference is cleared even when nothing was registered.
        wifiReceiver = null;
    }

    @Override
    public void onNetworkSelected(WifiNetwork wifiNetwork) {
        // Stored before the usability check, so loginToSelectedNetwork on the other branch knows
        // which SSID to ask a password for.
        selectedNetwork = wifiNetwork; // mark the desired network
        // Networks that fail isUsableNetwork go to the password dialog instead of being enabled.
        if (isUsableNetwork(wifiNetwork)) {
            logger.debug("WifiConnectionActivity", "onNetworkSelected(" + wifiNetwork + ")");
            attemptCount = 0;
            // A device hotspot is only remembered. The early return skips enabling and the list
            // refresh, and the next step happens in onContinue.
            if (wifiNetwork.isHotspot()) {
                logger.debug("WifiConnectionActivity", "onNetworkSelected(" + wifiNetwork + ") have selected a device hotspot");
                return;
            } else {
                logger.debug("WifiConnectionActivity", "onNetworkSelected(" + wifiNetwork.getSsid() + ") enable ID " + wifiNetwork.getId());
                // enable the selected wifi network
                boolean enabled = wifiNetwork.getId() >= 0 ? wifiManager.enableNetwork(wifiNetwork.getId(), true) : false;
                // Only configured IDs (0 and above) are enabled. An ID of -1 from findConfiguredNetworkId
                // leaves enabled false.
                logger.debug("WifiConnectionActivity", "onNetworkSelected(" + wifiNetwork.getSsid() + ") enabled? "
                        + (enabled ? "YES - START REPLICATION NOW?" : "NO - need to enable network?"));
            }
        } else {
            // Unknown network: ask for a password; the list is still refreshed below.
            loginToSelectedNetwork();
        }
        // Refreshes the list so that the new selection is passed into the rebuilt fragment.
        showWifiList();
        logger.debug("WifiConnectionActivity", "onNetworkSelected(" + wifiNetwork + ") DONE");
    }

    @Override
    public void onContinue(WifiNetwork wifiNetwork) {
        selectedNetwork = wifiNetwork; // mark the desired network
        analytics.trackEvent(getResources().getStringArray(R.array.srs_receiver_check), getApplicationContext());
        logger.debug("WifiConnectionActivity", "onContinue: SSID=" + wifiNetwork.getSsid());
        logger.debug("WifiConnectionActivity", "onContinue: selectedNetwork is box? " + wifiNetwork.isBox());
        logger.debug("WifiConnectionActivity", "onContinue: selectedNetwork is hotspot? " + wifiNetwork.isHotspot());
        // Scanning stops and the receiver is removed before the hand-off, so no further Wi-Fi
        // broadcasts reach this activity while the next screen starts.
        scanning = false;
        removeWifiBroadcastReceiver();
        enforceWifiBind();
        logger.warn("WifiConnectionActivity", "onContinue: startReplicationService");
        // Started before any of the three paths below, including the one that just finishes with
        // RESULT_OK.
        JioSwitchApplication.startReplicationService(2, true, false);
        // A device hotspot always goes to picture matching, even when a next activity was
        // supplied.
        if (wifiNetwork.isHotspot()) {
            startPictureMatching(wifiNetwork.getSsid());
        } else if (nextActivityIntent != null) {
            logger.debug("WifiConnectionActivity", "onContinue: mNextActivity = " + nextActivityIntent);
            if (wifiNetwork.isBox()) {
                BoxNetworkController controller = BoxNetworkController.getInstance();
                controller.signalBoxUsage(true);
            }
            // The bundle starts from this activity's own launch extras, so whatever the caller
            // passed is forwarded, with ssid, transfer type and peer type overwritten. An existing
            // return_to_activity is kept as it is.
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putString("com.zenlerio.jio.jioswitch.ssid", wifiNetwork.getSsid());
            extras.putInt("com.zenlerio.jio.jioswitch.transfer_type", transferType);
            extras.putInt("com.zenlerio.jio.jioswitch.peer_type", peerType);
            Object returnActivity = extras.get("com.zenlerio.jio.jioswitch.return_to_activity");
            logger.debug("WifiConnectionActivity", "onContinue: return to activity = " + returnActivity);
            // Only when no return target was passed in does this activity's intent become the
            // return target for the next screen.
            if (returnActivity == null) {
                // remember this activity to return to
                extras.putParcelable("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
            }
            // putExtras merges the bundle into the next intent, and keys already there are
            // overwritten by these values.
            nextActivityIntent.putExtras(extras);
            // The launch is posted, so it runs after onContinue returns.
            handler.post(new LaunchAndFinishTask(this));
        } else {
            logger.debug("WifiConnectionActivity", "onContinue what next?");
            // With no next activity, the caller receives RESULT_OK and this screen closes.
            setResult(RESULT_OK);
            finish();
        }
    }

    private boolean isUsableNetwork(WifiNetwork wifiNetwork) {
        logger.warn("WifiConnectionActivity", "isUsableNetwork: " + wifiNetwork.getSsid() + ", connected? " + wifiNetwork.isConnected()
                + ", known? " + wifiNetwork.hasValidId()
                + ", device hotspot? " + wifiNetwork.isHotspot());
        // a network needs to be connected, known (configured), or be a device hotspot
        return wifiNetwork.isConnected() || wifiNetwork.hasValidId() || wifiNetwork.isHotspot();
    }

    private void startPictureMatching(String ssid) {
        // Carries the same transfer type, peer type and SSID keys as the next-activity path, but
        // on a fresh intent rather than the caller's extras.
        Intent intent = new Intent(this, PictureMatchingActivity.class);
        intent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", transferType);
        intent.putExtra("com.zenlerio.jio.jioswitch.peer_type", peerType);
        intent.putExtra("com.zenlerio.jio.jioswitch.ssid", ssid);
        // remember this activity to return to
        intent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
        // Posted like the other hand-offs, so the switch runs after the current callback.
        handler.post(new LaunchIntentAndFinishTask(this, intent));
    }

    public void loginToSelectedNetwork() {
        // Null only when nothing has been selected yet, and then no dialog is shown.
        if (selectedNetwork == null) {
            logger.warn("WifiConnectionActivity", "loginToSelectedNetwork: ERROR can't log in to unknown network");
        } else {
            String ssid = selectedNetwork.getSsid();
            logger.debug("WifiConnectionActivity", "loginToSelectedNetwork(" + ssid + ")");
            WifiPasswordInputDialogFragment newFragment = WifiPasswordInputDialogFragment.newInstance(ssid);
            // onPasswordEntered looks this tag up to dismiss the dialog.
            newFragment.show(getSupportFragmentManager(), "WifiPasswordInputDialogFragment");
        }
    }

    @Override
    public void onPasswordEntered(String networkId, String networkPass) {
        logger.debug("WifiConnectionActivity", "onPasswordEntered() for " + networkId);
        // A null id or password is the dismissal path: the dialog is closed and no network is
        // added.
        if (networkId != null && networkPass != null) {
            boolean success = false;
            int networkConfiguration = -1;
            // An empty id or password leaves success false, so the dialog stays open and a failure
            // toast is shown.
            if (networkId.length() > 0 && networkPass.length() > 0) {
                // dismiss the password dialog
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("WifiPasswordInputDialogFragment");
                if (fragment != null) {
                    WifiPasswordInputDialogFragment dialog = (WifiPasswordInputDialogFragment) fragment;
                    dialog.dismiss();
                }
                WifiConfiguration config = new WifiConfiguration();
                // WifiConfiguration expects a text SSID and passphrase wrapped in double quotes;
                // for example, the SSID Home is stored as Home with a double quote on each side.
                config.SSID = "\"" + networkId + "\"";
                config.preSharedKey = "\"" + networkPass + "\"";
                config.status = WifiConfiguration.Status.ENABLED;
                // addNetwork returns the new network ID, or -1 on failure, which is what success
                // tests.
                networkConfiguration = wifiManager.addNetwork(config);
                success = (networkConfiguration != -1);
                logger.info("WifiConnectionActivity", "onPasswordEntered() added network " + networkId + "? " + success);
            }
            if (success) {
                // success is overwritten at each step, and a failed saveConfiguration does not
                // stop enableNetwork from being called.
                success = wifiManager.saveConfiguration();
                logger.debug("WifiConnectionActivity", "onPasswordEntered() saved network configuration? " + success);
                // Passing true disables the other configured networks, so the device tries to join
                // this one.
                success = wifiManager.enableNetwork(networkConfiguration, true);
                logger.debug("WifiConnectionActivity", "onPasswordEntered(" + networkId + ") enable called? " + success);
            } else {
                Toast.makeText(this, "Failed to connect to " + networkId, Toast.LENGTH_LONG).show();
            }
        } else {
            // dismiss the password dialog
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("WifiPasswordInputDialogFragment");
            if (fragment != null) {
                WifiPasswordInputDialogFragment dialog = (WifiPasswordInputDialogFragment) fragment;
                dialog.dismiss();
            }
        }
    }

    @Override
    protected void onActivityResult(int req, int resp, Intent data) {
        logger.debug("WifiConnectionActivity", "onActivityResult(" + req + "," + resp + "," + data + ")");
        switch (resp) {
            case Activity.RESULT_OK: {
                switch (req) {
                    // Request code 99 with RESULT_OK only unregisters the receiver; the activity
                    // is not finished here.
                    case 99:
                        removeWifiBroadcastReceiver();
                        logger.debug("WifiConnectionActivity", "onActivityResult() finish this activity, is it finishing? " + isFinishing());
                        break;
                }
                break;
            }
            // Any other result code is only logged.
            default:
                logger.debug("WifiConnectionActivity", "onActivityResult user cancelled?");
                break;
        }
    }

    // networks in range from the wifi scan results, empty if wifi is not enabled
    private ArrayList<WifiNetwork> getAvailableWifiNetworks(boolean includeHotspots) {
        logger.debug("WifiConnectionActivity", "getAvailableWifiNetworks: mWifiEnabled? " + wifiEnabled);
        ArrayList<WifiNetwork> available = new ArrayList<WifiNetwork>();
        if (wifiEnabled) {
            // findConfiguredNetworkId accepts a null or empty list and returns -1 for it.
            ArrayList<WifiConfiguration> configuredNetworks = (ArrayList<WifiConfiguration>) wifiManager.getConfiguredNetworks();
            ArrayList<ScanResult> scanResults;
            // A RuntimeException from getScanResults, such as a SecurityException, is treated the
            // same as having no results.
            try {
                scanResults = (ArrayList<ScanResult>) wifiManager.getScanResults();
            } catch (RuntimeException e) {
                e.printStackTrace();
                scanResults = null;
            }
            if (scanResults != null && !scanResults.isEmpty()) {
                WifiInfo connectedWifiInfo = wifiManager.getConnectionInfo();
                logger.debug("WifiConnectionActivity", "getAvailableWifiNetworks: connectedWifiInfo=" + connectedWifiInfo);
                // The connected SSID comes back unquoted, or null when unknown, so it can be
                // compared with ScanResult.SSID directly.
                String connectedSsid = getSsidFromInfo(connectedWifiInfo);
                for (ScanResult result : scanResults) {
                    WifiNetwork newNetwork = new WifiNetwork();
                    newNetwork.updateFromScan(result);
                    logger.debug("WifiConnectionActivity", "getAvailableWifiNetworks: newNetwork=" + newNetwork);
                    // only box networks and device hotspots, unless other networks are accepted too
                    boolean boxNetwork = BoxNetworkController.matchesSsid(result.SSID);
                    boolean deviceHotspot = HotspotNetworkController.isSsidValid(result.SSID);
                    if (!boxNetwork && !deviceHotspot && !includeHotspots) {
                        continue;
                    }
                    newNetwork.setBox(boxNetwork);
                    newNetwork.setHotspot(deviceHotspot);
                    // -1 when no configured entry matches; onNetworkSelected then does not call
                    // enableNetwork.
                    int existingId = findConfiguredNetworkId(configuredNetworks, result);
                    newNetwork.setId(existingId);
                    if (connectedSsid != null
                            && result.SSID.equals(connectedSsid)) {
                        newNetwork.setConnected(true);
                    }
                    logger.debug("WifiConnectionActivity", "getAvailableWifiNetworks: isDeviceHotspot? " + deviceHotspot + ", is a network connected? " + newNetwork.isConnected());
                    // Building the list disables a connected device hotspot by its configured ID,
                    // so each list refresh can have this side effect.
                    if (deviceHotspot && newNetwork.isConnected()) {
                        wifiManager.disableNetwork(existingId);
                    }
                    // Duplicates are matched by SSID only, so several access points of one network
                    // collapse into a single entry, the one isStrongerThan prefers.
                    int existingNetwork = indexOfNetwork(newNetwork, available);
                    if (existingNetwork >= 0) {
                        // keep the stronger of the two networks
                        WifiNetwork existing = available.get(existingNetwork);
                        if (newNetwork.isStrongerThan(existing)) {
                            available.set(existingNetwork, newNetwork);
                        }
                    } else {
                        available.add(newNetwork);
                    }
                    logger.debug("WifiConnectionActivity", "getAvailableWifiNetworks: added newNetwork " + newNetwork.getSsid() + ", is device hotspot? " + newNetwork.isHotspot());
                }
                // Sorting comes after all merging, so entries replaced through set still end up in
                // comparator order.
                Collections.sort(available, new WifiNetworkComparator());
            } else {
                logger.warn("WifiConnectionActivity", "getAvailableWifiNetworks: no scan results");
            }
        } else {
            logger.info("WifiConnectionActivity", "getAvailableWifiNetworks: wifi is not enabled");
        }
        return available;
    }

    private String getSsidFromInfo(WifiInfo info) {
        String name = null;
        if (info != null) {
            String value = info.getSSID();
            if (value != null) {
                // WifiInfo.getSSID wraps readable names in double quotes; stripping them gives the
                // form ScanResult.SSID uses.
                value = value.replace("\"", "");
                // The platform reports this placeholder when no SSID is known. It maps to null so
                // that no scan result is marked connected.
                if (value.equals("<unknown ssid>")) {
                    name = null;
                } else {
                    name = value;
                }
            }
        }
        return name;
    }

    private int findConfiguredNetworkId(ArrayList<WifiConfiguration> configuredNetworks, ScanResult result) {
        // attempt to locate the network ID from configured networks for the scan results
        if (configuredNetworks != null && !configuredNetworks.isEmpty() && result != null) {
            for (WifiConfiguration config : configuredNetworks) {
                // Configured SSIDs are stored quoted, so the scan SSID is quoted before comparing:
                // a scan SSID of Home matches a config.SSID of Home in double quotes.
                if (("\"" + result.SSID + "\"").equals(config.SSID)) {
                    // A configuration with no BSSID matches any access point of that SSID, while
                    // one with a BSSID must match the scan result's BSSID. The first match in list
                    // order wins.
                    if (config.BSSID == null || config.BSSID.equals(result.BSSID)) {
                        return config.networkId;
                    }
                }
            }
        }
        return -1;
    }

    private int indexOfNetwork(WifiNetwork newNetwork, ArrayList<WifiNetwork> networks) {
        for (WifiNetwork known : networks) {
            // Compares by SSID alone and stops at the first match.
            if (known.getSsid().equals(newNetwork.getSsid())) {
                return networks.indexOf(known);
            }
        }
        // -1 indicates the network was not found in the collection
        return -1;
    }

    @Override
    public void onBackPressed() {
        // unregister the wifi receiver when the user leaves, then launch the return intent
        removeWifiBroadcastReceiver();
        // super.onBackPressed is not called; without a return intent the activity finishes.
        logger.info("WifiConnectionActivity", "onBackPressed: this intent=" + getIntent());
        // Whatever the caller stored under return_to_activity; onContinue and startPictureMatching
        // store this activity's own intent there for the screen they open.
        Intent returnActivity = getIntent().getParcelableExtra("com.zenlerio.jio.jioswitch.return_to_activity");
        logger.debug("WifiConnectionActivity", "onBackPressed: return intent=" + returnActivity);
        if (returnActivity != null) {
            // Posted to the handler like the other hand-offs rather than launched inline.
            handler.post(new RelaunchIntentAndFinishTask(this, returnActivity));
        } else {
            // No return intent: finish without setting a result, so the caller sees
            // RESULT_CANCELED.
            finish();
        }
    }
}
