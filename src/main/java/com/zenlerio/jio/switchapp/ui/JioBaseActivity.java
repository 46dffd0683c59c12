/*
 * Base activity for the transfer screens. It counts live activities, tracks whether this one is
 * visible, and listens for connectivity and Wi-Fi hotspot broadcasts. Network and peer changes
 * refresh the shared connection flags through refreshConnectionStatus and handleNetworkChange.
 * Breaks are then shown by runnables posted to mainHandler if the activity is visible, or saved as
 * preference flags if it is not. Exiting runs exitApp, which stops replication, removes hotspots
 * and posts ExitAppRunnable after 1.5 s; cleanUp then reaches the private onStopped, which clears
 * those flags and disables the hotspot and box networks.
 */
package com.zenlerio.jio.switchapp.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenlerio.jio.jiocore.PeerDeviceListener;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.alljoyn.BusHandler;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.jiocore.utils.ThreadManager;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.NetworkStatus;
import com.zenlerio.jio.switchapp.ui.transfer.AlertDialogFragment;
import com.zenlerio.jio.switchapp.ui.transfer.ConnectionLossListener;
import com.zenlerio.jio.switchapp.ui.transfer.ExitConfirmDialog;
import com.zenlerio.jio.switchapp.ui.transfer.ExitConfirmDialog2;
import com.zenlerio.jio.switchapp.ui.transfer.ExitDialogListener;
import com.zenlerio.jio.switchapp.ui.transfer.MobileDataConfirmDialog;
import com.zenlerio.jio.switchapp.ui.transfer.NetworkInterruptDialog;
import com.zenlerio.jio.switchapp.ui.transfer.PleaseWaitDialogFragment;
import com.zenlerio.jio.switchapp.ui.transfer.SimpleButtonListener;
import com.zenlerio.jio.switchapp.ui.transfer.TransferBreakListener;
import com.zenlerio.jio.switchapp.utils.AnalyticsTracker;
import com.zenlerio.jio.switchapp.utils.AppMonitorService;
import com.zenlerio.jio.switchapp.utils.BoxNetworkController;
import com.zenlerio.jio.switchapp.utils.ContactSaveService;
import com.zenlerio.jio.switchapp.utils.HotspotNetworkController;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

/**
 * Base activity for Jio Switch activities.
 * <p>
 * This class contains utility methods and constants that are useful to the various views that are presented to
 * the user.
 * </p>
 */
public abstract class JioBaseActivity extends FragmentActivity
        implements PeerDeviceListener, ConnectionLossListener, ExitDialogListener, SimpleButtonListener,
        TransferBreakListener {

    static final Logger log = Logger.getInstance();
    /**
     * Created while the activity is constructed, so it posts to that thread's looper. Every UI
     * runnable in this class goes through it, and updateFragment also uses it as the lock for
     * fragmentUpdating.
     */
    protected final Handler mainHandler = new Handler();

    /**
     * Set by onPeerDeviceRemoved, either adopted when still null or replaced by a matching update.
     * tryReconnect reconnects to it when transferType is 0.
     */
    protected JioPeerDevice peerDevice;
    /**
     * Last status accepted by handleConnectionUpdate; each new status is compared against it with
     * isDifferentFrom, so an unchanged network does not trigger handleNetworkChange again.
     */
    protected NetworkStatus connectionStatus;

    /**
     * Set to true under the mainHandler lock in updateFragment; this class never sets it back to
     * false.
     */
    boolean fragmentUpdating;
    /**
     * True only between onResume and onPause. The updateUiFor* methods use it to choose between
     * posting a dialog runnable and recording a preference flag for later.
     */
    protected boolean isVisible;
    /**
     * Not assigned in this class; handleNetworkChange, handleHotspotChange and onPeerDeviceRemoved
     * read it to decide whether a network change counts as a transfer break.
     */
    protected boolean isTransferring;
    /**
     * onWifi, onBox, onHotspot, isConnectedNetwork, connectionTypeName and connectionLabel are
     * overwritten together on every refreshConnectionStatus call.
     */
    protected boolean onWifi;
    protected boolean onBox;
    protected boolean onHotspot;
    protected boolean isConnectedNetwork;
    protected String logTag;
    protected TextFormatter transferHelper;
    protected String connectionTypeName;
    protected String connectionLabel = "not connected";

    /**
     * Stays 0 when the intent has no extras bundle, and becomes -1 when the bundle lacks the key;
     * tryReconnect treats 0 as "connect to the known peer".
     */
    protected int transferType;
    protected int peerType;
    /**
     * Counts tryReconnect calls for the whole life of the activity; only the constructors set it
     * to zero.
     */
    private int reconnectCount;
    /**
     * Cached copy of the controller's hotspot state, re-read in handleHotspotChange and in
     * onPeerDeviceRemoved before it is used.
     */
    protected boolean hotspotEnabled;
    /**
     * True after onSaveInstanceState, and false again after onCreate or onRestoreInstanceState.
     */
    protected boolean stateSaved;

    private BroadcastReceiver wifiApReceiver;
    private final IntentFilter wifiApFilter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
    private final IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    private BroadcastReceiver networkReceiver = null;
    /**
     * Guards unregisterConnectionListener so that unregisterReceiver is only tried after
     * registerConnectionListener has run.
     */
    private boolean connectionListenerRegistered;

    /**
     * One wait dialog per activity instance, created in the constructor; showPleaseWaitScreen also
     * synchronizes on it.
     */
    private final PleaseWaitDialogFragment waitDialog;

    /**
     * Static, so it is shared by every activity while each has its own waitDialog. Once one
     * activity shows its dialog, show requests from the others are skipped until some instance
     * dismisses.
     */
    static boolean pleaseWaitShowing = false;
    /**
     * Incremented in onCreate and decremented in onDestroy; when it returns to 0 the application
     * is marked idle.
     */
    private static int activityCount = 0;

    protected static boolean hotspotEnabling;

    /**
     * Static flag read by handleHotspotChange and updateUiForHotspotBreak; this class never
     * assigns it.
     */
    protected static boolean hotspotSupported;

    private Tracker tracker;


    /**
     * Basic constructor for base activity. Stores the log tag value.
     */
    public JioBaseActivity() {
        logTag = "JioBaseActivity";
        // The wait dialog is built here rather than in onCreate so the final field exists before
        // any lifecycle callback.
        waitDialog = new PleaseWaitDialogFragment();
        reconnectCount = 0;
        log.debug(logTag, "JioBaseActivity sHotspotSupported=" + hotspotSupported);
    }


    /**
     * Alternate constructor that also sets the log tag value.
     */
    public JioBaseActivity(String tag) {
        logTag = tag;
        waitDialog = new PleaseWaitDialogFragment();
        reconnectCount = 0;
        log.debug(logTag, "JioBaseActivity sHotspotSupported=" + hotspotSupported);
    }

    /**
     * Runs the private clean-up on behalf of the exit runnable.
     */
    static void cleanUp(JioBaseActivity activity) {
        // Static package-level entry point so code outside the class can run the private onStopped
        // on a given activity.
        activity.onStopped();
    }

    /**
     * Stop in-progress transfers.
     */
    protected void stopTransfers() {
        // The base version only logs; the break handlers call it before stopReplication so a
        // subclass can halt its own transfers first.
        log.warn(logTag, "JioBaseActivity.stopTransfers");
    };


    /**
     * Handle network type change.
     */
    protected void handleNetworkChange() {
        // Reached from handleConnectionUpdate only after the network status has actually changed,
        // so the onWifi and onHotspot flags read below were just refreshed.
        log.debug(logTag, "JioBaseActivity.handleNetworkConnectionChange is the activity visible? " + isVisible +
                ", is on wifi? " + onWifi + ", is on box? " + onBox + ", is on hotspot? " + onHotspot +
                ", mHotspotEnabled? " + hotspotEnabled +
                ", is transferring? " + isTransferring);

        // no longer on wifi ==> break
        if (!onWifi && !hotspotEnabled && isTransferring) {
                log.debug(logTag, "JioBaseActivity.handleNetworkConnectionChange show TransferBreakDialogFragment");
                // Transfers are stopped, then replication, then the UI is told. For example,
                // onWifi false, hotspotEnabled false and isTransferring true leads to a break; the
                // same loss while idle does nothing here.
                stopTransfers();
                stopReplication();
                updateUiForTransferBreak();
            }
    }


    /**
     * Handle Hotspot status.
     */
    protected void handleHotspotChange() {

        log.debug(logTag, "JioBaseActivity.handleHotspotConnectionChange: is the activity visible? " + isVisible +
                        ", is on wifi? " + onWifi + ", is on box? " + onBox +
                        ", is hotspot supported? " + hotspotSupported + ", is on hotspot? " + onHotspot +
                        ", mHotspotEnabled? " + hotspotEnabled + ", mTransferType=" + transferType +
                        ", is transferring? " + isTransferring);

        // The controller is asked directly instead of trusting the cached field, because the
        // broadcast that led here may have just changed the state.
        hotspotEnabled = isHotspotEnabled();
        log.debug(logTag, "JioBaseActivity.handleHotspotConnectionChange: after check ... mHotspotEnabled? " + hotspotEnabled);

        // Ignored only when the controller reports no hotspot failure and either the static flag
        // is false or the hotspot is now enabled. In every other case, including a supported
        // hotspot being switched off, the receiver is dropped and replication is stopped.
        if (!HotspotNetworkController.hasFailed() && (!hotspotSupported || hotspotEnabled)) {
            log.debug(logTag, "handleHotspotConnectionChange: IGNORE");
        } else {
            log.debug(logTag, "JioBaseActivity.handleHotspotConnectionChange: sHotspotSupported? " + hotspotSupported +
                            ", mHotspotEnabled? " + hotspotEnabled + ", mPeerType? " + peerType);
            // The AP receiver is dropped first so that later hotspot state broadcasts are no
            // longer delivered here while replication is being torn down.
            unregisterWifiApReceiver();
            stopTransfers();
            stopReplication();
            // A hotspot loss during a transfer uses the transfer-break UI, while a loss when idle
            // uses the hotspot-break UI with the hotspot details.
            if (isTransferring) {
                log.info(logTag, "JioBaseActivity.handleHotspotConnectionChange: hotspot interruption during transfer");
                updateUiForTransferBreak();
            } else {
                log.info(logTag, "JioBaseActivity.handleHotspotConnectionChange: hotspot interruption while not transferring");
                updateUiForHotspotBreak();
            }

        }
    }

    /**
     * Initialize an activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateSaved = false;
        // This layout supplies R.id.fragment_container, the container that isUiValid inspects.
        setContentView(R.layout.activity_fragment);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Get the transfer and peer types from the intent
        Bundle intentBundle = getIntentExtras();
        // The transfer and peer type are read once here. Later choices such as tryReconnect,
        // getPeerPrefix and isBoxTransferType depend on them.
        if (intentBundle != null) {
            transferType = intentBundle.getInt("com.zenlerio.jio.jioswitch.transfer_type", -1);
            peerType = intentBundle.getInt("com.zenlerio.jio.jioswitch.peer_type", -1);
        }
        log.info(logTag, "JioBasesActivity.onCreate: transfer type=" + transferType + ", peer type=" + peerType);
        transferHelper = TextFormatter.getInstance(this);

        // The tracker is obtained here because onResume sends a screen view with it each time the
        // activity becomes visible.
        tracker = AnalyticsTracker.getInstance(getApplicationContext()).getTracker();

        activityCount++;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        log.info(logTag, "JioBasesActivity.onRestoreInstanceState");
        stateSaved = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.info(logTag, "JioBasesActivity.onResume");
        // From this point, break handlers post dialogs instead of writing preference flags.
        isVisible = true;

        // The service calls here are paired with the opposite calls in onPause, so the exiting
        // mark only holds while no activity is in the foreground.
        AppMonitorService.markNotificationVisible();
        ContactSaveService.clearAppExiting();

        Log.i(logTag, "Setting screen name: " + getClass().getSimpleName());

        // The screen name is the simple name of the concrete subclass, so each screen is reported
        // separately.
        tracker.setScreenName(getClass().getSimpleName());
        tracker.send(
                new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        log.info(logTag, "JioBaseActivity.onPause");
        isVisible = false;

        AppMonitorService.markNotificationHidden();
        // Cleared again in onResume, so moving between activities leaves the mark unset once the
        // next one resumes.
        ContactSaveService.markAppExiting();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
        log.info(logTag, "onSaveInstanceState: finishing? " + isFinishing() + ", is activity visible? " + isVisible);
    }

    @Override
    protected void onStop() {
        super.onStop();
        log.info(logTag, "JioBasesActivity.onStop");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.info(logTag, "JioBasesActivity.onDestroy");
        activityCount--;

        // Only the last activity to be destroyed marks the app idle; exitApp also does this
        // directly.
        if (activityCount == 0) {
            JioSwitchApplication.setAppIdle();
        }
    }


    /**
     * The user hit the back button.
     */
    @Override
    public void onBackPressed() {
        log.info(logTag, "JioBasesActivity.onBackPressed: this intent="
                + getIntent());

        // A caller can embed an intent under this key to redirect Back. If it is present, that
        // activity starts and this one finishes through a zero-delay post; otherwise the default
        // Back handling applies.
        Intent returnIntent = (Intent) getIntent().getParcelableExtra(
                "com.zenlerio.jio.jioswitch.return_to_activity");

        log.debug(logTag, "JioBasesActivity.onBackPressed: return intent=" + returnIntent);

        if (returnIntent != null) {
            startActivityIntent(returnIntent, true);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onButtonClicked(Button button) {

        // Buttons carry a string resource id as their tag. An untagged or null button yields -1
        // and falls to the default branch.
        int buttonTag = getButtonTag(button);

        switch (buttonTag) {
            case R.string.exit_confirm_yes:
                exitApp();
                break;

            case R.string.back_pressed_yes:
                // Confirming Back only tears down replication; it does not exit the app or change
                // the screen.
                stopReplication();
                break;

            case R.string.cancel_download_yes:
                break;

            case R.string.network_interrupt_yes:
                break;

            case R.string.dialog_broken_transfer_ok_button:
                gotoActivityRestart();
                break;

            case R.string.dialog_connection_loss_ok_button:
                gotoConnectionControl();
                break;

            case R.string.invalid_transport_button:

                // The invalid transport dialog is looked up by the tag used in
                // showInvalidTransportDialog, dismissed if present, and then the app exits.
                Fragment dialog = getSupportFragmentManager().findFragmentByTag("InvalidTransportDialog");

                log.warn(logTag, "onButtonPressed: invalid_transport_button, dialog open? " + dialog);
                if (dialog != null) {
                    ((DialogFragment) dialog).dismiss();
                }
                exitApp();
                break;

            case R.string.exit_confirm_no:
                // NO-OP
                break;

            case R.string.cancel_download_no:
                // NO-OP
                break;

            default:
                log.warn(logTag, "unknown tag: " + buttonTag + ", button: " + button);
                // Reached for any tag not listed above, including -1 from getButtonTag.
                Toast.makeText(this, "I'm afraid I can't do that.", Toast.LENGTH_LONG).show();
                break;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // home-grown helper methods
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    protected boolean isValidTransport(JioPeerDevice device) {
        // The device must be non-null; a null transport type or any type other than "jiodiscovery"
        // is rejected.
        String transportType = device.getTransportType();

        log.info(logTag, "isValidTransport: peer transportType=" + transportType);

        if (transportType != null) {

            int minDiscoveryVersion = 1;

            log.info(logTag, "isValidTransport: peer transportVersion=" + device.getTransportVersion());
            log.info(logTag, "isValidTransport: MIN DISCOVERY_VERSION=" + minDiscoveryVersion);

            // Example: type "jiodiscovery" with version 1 passes, while version 0 fails the
            // minimum of 1.
            if (transportType.equals("jiodiscovery") && device.getTransportVersion() >= minDiscoveryVersion) {
                return true;
            }
        }

        return false;
    }


    /**
     * Try reconnecting to the peer.
     */
    protected boolean tryReconnect() {
        // limit the number of reconnect attempts
        int max = 1;

        // The counter is incremented before the check, so with max 1 the first call (count 1)
        // attempts a reconnect and every later call (count 2 and up) returns false.
        reconnectCount++;
        log.warn(logTag, "tryReconnect: DISCOVERY count=" + reconnectCount + " of " + max + " attempts");

        if (reconnectCount <= max) {
            log.warn(logTag, "tryReconnect: DISCOVERY mAllJoynPeerDevice=" + peerDevice);
            log.warn(logTag, "tryReconnect: DISCOVERY mTransferType=" + transferType);

            // For transfer type 0 the client reconnects directly to the stored peerDevice; any
            // other type starts a new nearby device scan instead.
            if (transferType == 0) {
                JioReplicationClient.getInstance().connectWithDevice(peerDevice);
            } else {
                JioReplicationClient.getInstance().lookForNearByDevices();
            }
            return true;
        }
        return false;
    }


    protected String getPeerPrefix() {
        // Peer type 2 gives "iPhone ", 1 gives "Android ", and anything else, including -1, gives
        // an empty string; the trailing space lets the prefix go in front of other text.
        String prefix = "";
        switch (peerType) {
            case 2:
                prefix = "iPhone ";
                break;

            case 1:
                prefix = "Android ";
                break;

            default:
                break;
        }
        return prefix;
    }

    protected void updateFragment() {

        // The flag is set under the handler lock, but a new runnable is posted on every call even
        // when an earlier update is still pending.
        synchronized (mainHandler) {
            log.debug(logTag, "JioBasesActivity.updateFragment UPDATING ALREADY? " +
                    (fragmentUpdating ? "YES" : "NO"));
            fragmentUpdating = true;
        }

        // run the fragment's update function on the main handler
        Runnable fragmentUpdateRunnable = new FragmentUpdateRunnable(this);

        mainHandler.post(fragmentUpdateRunnable);
    }

    protected abstract void setupViews();

    protected abstract void loadData();

    protected abstract Fragment getCurrentFragment();

    protected int getServicesToStart() {

        log.debug(logTag, "getServicesToStart: sdk version = "
                + android.os.Build.VERSION.SDK_INT);

        // The hotspot state is only logged; the method always returns 2 whatever the SDK level or
        // hotspot state.
        boolean isHotspotOn = isHotspotEnabled();

        log.debug(logTag, "getServicesToStart: is hotspot running? = "
                + isHotspotOn);

        int services = 2;

        log.debug(logTag, "getServicesToStart: " + services);

        return services;
    }

    protected void startActivityIntent(Intent newIntent, boolean finishCurrent) {
        // Zero delay still goes through the handler, so the start runs after the current message
        // has finished.
        startIntentAtTime(newIntent, finishCurrent, 0);
    }

    protected void startIntentAtTime(Intent newIntent, boolean finishCurrent, long when) {
        // The runnable carries this activity, the intent and whether to finish the current
        // activity once the next one starts.
        Runnable startNextActivityRunnable = new StartNextActivityRunnable(this, newIntent, finishCurrent);

        // when is a delay in milliseconds (callers pass 0, 1000 or 1500).
        mainHandler.postDelayed(startNextActivityRunnable, when);
    }

    protected Bundle getIntentExtras() {
        Intent intent = getIntent();
        // Returns null when there is no intent or the intent has no extras; gotoConnectionControl
        // replaces null with an empty bundle.
        return intent != null ? intent.getExtras() : null;
    }


    protected void sleepQuietly(long millis) {
        try {
            // An interrupt ends the sleep early and is only logged, so callers cannot tell a full
            // sleep from a shortened one.
            Thread.sleep(millis);
        } catch (InterruptedException ie) {
            log.debug(logTag, "sleep interrupted " + ie.toString());
        }
    }



    protected boolean isUiValid() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Valid only when the activity layout's container holds a fragment and that fragment is
        // resumed.
        boolean valid = fragment != null && fragment.isResumed();

        log.debug(logTag, "JioBasesActivity.isUIValid? fragment="
                + fragment + ", fragment.isResumed()? "
                + (fragment == null ? "-" : fragment.isResumed()) +
                ", valid? " + valid);

        return valid;
    }


    protected void stopReplication() {

        log.info(logTag, "JioBaseActivity.stopReplication: unbind client");
        // The client is unbound before the service is stopped, the order used by every break
        // handler and by exitApp.
        JioReplicationClient.getInstance().unbind();

        log.info(logTag, "JioBaseActivity.stopReplication: stop replication service");
        JioSwitchApplication.stopReplicationService();
    }

    /**
     * Exits application.
     */
    protected void exitApp() {
        long now = System.currentTimeMillis();
        log.info(logTag, "JioBaseActivity.exitApp " + now);
        // The wait screen is shown directly, without a post, so it appears before the blocking
        // teardown steps below.
        showPleaseWaitScreen(true, now);

        stopReplication();

        log.info(logTag, "JioBaseActivity.exitApp remove hotspots we created");
        // Hotspots are removed and the process's network binding is cleared before the thread pool
        // shuts down.
        HotspotNetworkController.getInstance().removeHotspotNetworks();

        unbindWifiNetwork();

        log.info(logTag, "JioBaseActivity.exitApp shutdown the threadpool");
        ThreadManager.getInstance().cleanUp();

        // The final exit step runs 1.5 s later with the same timestamp, giving the steps above
        // time to finish; the timestamp links the log lines.
        mainHandler.postDelayed(new ExitAppRunnable(this, now), 1500L);

        ContactSaveService.markAppExiting();

        JioSwitchApplication.setAppIdle();

        log.info(logTag, "JioBaseActivity.exitApp DONE");
    }


    private void onStopped() {
        log.info(logTag, "JioBaseActivity.cleanUp");
        // The error and completion flags written by the updateUiFor* methods are removed so a
        // later session starts without pending breaks.
        JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.error.transfer_break");
        JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.error.connection_loss");
        JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.error.hotspot_loss");
        JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.transfer_completed");
        JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.restriction_message_shown");

        log.info(logTag, "JioBaseActivity.cleanUp disconnect hotspot");
        // The hotspot is disabled, then box priority is released, then the box network is
        // disabled; the finished preference is set last.
        disconnectHotspotNetwork();
        releaseBoxPriority();

        log.info(logTag, "JioBaseActivity.cleanUp disconnect box");
        disconnectBoxNetwork();

        JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.finished", true);
        log.info(logTag, "JioBaseActivity.cleanup() DONE");
    }

    protected void requestBoxPriority() {
        log.warn(logTag, "requestBoxPriority");
        // Paired with releaseBoxPriority, which sends false; onStopped sends false during cleanup.
        BoxNetworkController.getInstance().signalBoxUsage(true);
    }

    protected void releaseBoxPriority() {
        log.warn(logTag, "releaseBoxPriority");
        BoxNetworkController.getInstance().signalBoxUsage(false);
    }

    protected boolean isBoxTransferType() {
        // True when transferType is 1 or the peer is not type 1. For example, transferType 0 with
        // peerType 2 gives true, transferType 0 with peerType 1 gives false, and an unknown
        // peerType of -1 gives true.
        return transferType == 1
                || peerType != 1;
    }

    /**
     * The controller reports false when the hotspot state cannot be read.
     */
    protected boolean isHotspotEnabled() {
        boolean status = HotspotNetworkController.getInstance().isEnabled();
        return status;
    }

    protected void disconnectHotspotNetwork() {
        // The controller's result is only logged; callers get no report of failure.
        boolean status = HotspotNetworkController.getInstance().disable();
        log.debug(logTag, "JioBaseActivity.disconnectHotspotNetwork: hotspot controller turned off? " +
                        (status ? "YES" : "NO"));
    }


    protected void disconnectBoxNetwork() {
        boolean status = BoxNetworkController.getInstance().disable();
        log.debug(logTag, "JioBaseActivity.disconnectBoxNetwork: box network controller turned off? " +
                (status ? "YES" : "NO"));
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // METHODS TO CALL DIALOG FRAGMENTS
    // ////////////////////////////////////////////////////////////////////////////////////////////////////

    protected void showExitConfirmDialog() {
        // Each show adds a new dialog under its tag without checking whether one is already open.
        new ExitConfirmDialog().show(getSupportFragmentManager(), "ExitConfirmDialogFragment");
    }

    protected void showAppListExitDialog() {
        new ExitConfirmDialog2().show(getSupportFragmentManager(), "OnAppListExitDialogFragment");
    }

    protected void showMobileDataDialog() {
        new MobileDataConfirmDialog().show(getSupportFragmentManager(), "MobileDataEnabledDialogFragment");
    }

    protected void showInvalidTransportDialog() {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("InvalidTransportDialog");
        log.warn(logTag, "showInvalidTransportDialog: dialog open? " + dialog);
        // Only one invalid transport dialog is added; repeat calls while it is attached do
        // nothing.
        if (dialog == null) {
            long timestamp = System.currentTimeMillis();

            log.warn(logTag, "showInvalidTransportDialog: turnOffPleaseWait "
                    + "[" + timestamp + "]");

            // get rid of the wheel before putting up the error
            turnOffPleaseWait(timestamp);

            Bundle args = new Bundle();
            args.putString("title", getResources().getString(R.string.invalid_transport_title));
            args.putString("message", getResources().getString(R.string.invalid_transport_message));
            // The button carries this string id, the same case onButtonClicked handles by
            // dismissing the dialog and exiting.
            args.putInt("button", R.string.invalid_transport_button);
            try {

                AlertDialogFragment dlg = new AlertDialogFragment();
                dlg.setArguments(args);

                dlg.show(getSupportFragmentManager(), "InvalidTransportDialog");
                // The user cannot dismiss the dialog with Back or by tapping outside, so the only
                // way out is the button.
                dlg.setCancelable(false);
            } catch (IllegalStateException ise) {
                log.warn(logTag, "showInvalidTransportDialog: " + ise.toString());
                ise.printStackTrace();
            }
        }
    }

    protected void showNetworkInterruptDialog() {
        try {
            new NetworkInterruptDialog().show(getSupportFragmentManager(), "NetworkInterruptDialogFragment");
        } catch (IllegalStateException ise) {
            log.warn(logTag, "Failed to load network interrupt confirmation " + ise);
        }
    }

    protected void dismissNetworkInterruptDialog() {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("NetworkInterruptDialogFragment");
        // Dismissed only when the dialog is attached and resumed, so a call with no dialog open
        // does nothing.
        if (dialog != null && dialog.isResumed()) {
            ((DialogFragment) dialog).dismiss();
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // restart from the start activity
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    protected void gotoActivityRestart() {

        log.debug(logTag, "JioBaseActivity.gotoActivityRestart");

        // if hotspot, turn off hotspot
        HotspotNetworkController controller = HotspotNetworkController.getInstance();
        // A running hotspot is turned off before restarting, so the new flow begins without one.
        if (controller.isEnabled()) {
            controller.disable();
        }

        // start some activity that brings this activity back to life
        Intent intent = new Intent(this, StartActivity.class);
        // CLEAR_TOP returns to an existing StartActivity in the back stack and removes the
        // activities above it; this one is also finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityIntent(intent, true);
    }


    protected void gotoConnectionControl() {

        log.debug(logTag, "JioBaseActivity.gotoConnectionControl");

        Bundle extras = getIntentExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        // Asks the Wi-Fi screen to show its network list and resets open-network acceptance to
        // false, while keeping the extras this activity received.
        extras.putBoolean("SHOW_WIFI_LIST", true);
        extras.putBoolean("com.zenlerio.jio.jioswitch.open_networks_accepted", false);

        Intent intent = new Intent(this, WifiConnectionActivity.class);
        intent.putExtras(extras);

        // The current activity is not finished, so it stays in the back stack under the Wi-Fi
        // screen.
        startActivityIntent(intent, false);
    }

    protected void turnOnPleaseWait(long timestamp) {

        log.info(logTag, "JioBaseActivity.turnOnPleaseWait [" + timestamp + "] " + waitDialog);

        Runnable turnOnPleaseWaitRunnable = new TurnOnPleaseWaitRunnable(this, timestamp);
        // Posted rather than run inline, so callers on any thread can request the wait screen; the
        // timestamp only links matching log lines.
        mainHandler.post(turnOnPleaseWaitRunnable);
    }

    protected void turnOffPleaseWait(long timestamp) {

        log.debug(logTag, "JioBaseActivity.turnOffPleaseWait [" + timestamp + "] " + waitDialog);

        Runnable turnOffPleaseWaitRunnable = new TurnOffPleaseWaitRunnable(this, timestamp);
        mainHandler.post(turnOffPleaseWaitRunnable);
    }

    protected void showPleaseWaitScreen(boolean display, long timestamp) {
        try {
            synchronized (waitDialog) {
                if (display) {
                    // A second show request is skipped while the static flag is set, even when it
                    // comes from another activity instance.
                    if (!pleaseWaitShowing) {
                        pleaseWaitShowing = true;
                        waitDialog.show(getSupportFragmentManager(), "PleaseWaitDialogFragment");
                        log.debug(logTag, "JioBaseActivity.showPleaseWaitScreen(" + display + "," + timestamp + ") " + waitDialog + " added");
                    } else {
                        log.debug(logTag, "JioBaseActivity.showPleaseWaitScreen(" + display + "," + timestamp + ") " + waitDialog + " is already added");
                    }
                } else {
                    // The flag is cleared even if no dialog was shown, so a later show request
                    // from any activity can add one.
                    waitDialog.dismissSafely();
                    pleaseWaitShowing = false;
                    log.debug(logTag, "JioBaseActivity.showPleaseWaitScreen(" + display + "," + timestamp + ") " + waitDialog + " closed");
                }
            }
        } catch (Exception e) {
            log.warn(logTag, "JioBaseActivity.showPleaseWaitScreen(" + display + "," + timestamp + ") problem: " + e.toString());
        }
    }

    protected int getButtonTag(Button button) {
        int tag = -1;

        if (button != null) {
            Object obj = button.getTag();
            if (obj != null) {
                // Expects an Integer tag, such as a string resource id; a tag of any other type
                // makes this cast throw.
                tag = (Integer) obj;
            }
        }
        return tag;
    }

    @Override
    public void onPeerDeviceAdded(JioPeerDevice device) {
        // Additions are only logged; all peer state is handled in onPeerDeviceRemoved.
        log.warn(logTag, "JioBaseActivity.devicePresenceUpdate() updated device: " + device
                + ", mIsTransferring? " + isTransferring + ", mAllJoynPeerDevice=" + peerDevice);
    }

    @Override
    public void onPeerDeviceRemoved(JioPeerDevice device) {

        log.debug(logTag, "JioBaseActivity.deviceConnectionUpdate() updated device: " + device
                + ", mIsTransferring? " + isTransferring + ", mAllJoynPeerDevice=" + peerDevice);

        if (device != null) {
            // if alljoyn peer device is null, just set it to the current value
            if (peerDevice == null) {
                peerDevice = device;
                log.debug(logTag, "JioBaseActivity.deviceConnectionUpdate mAllJoynPeerDevice is now: "
                        + peerDevice);
            }

            // Updates about devices other than the current peer or the local engine device are
            // dropped.
            if (!device.equals(peerDevice) && !device.equals(JioReplicationClient.getEngineDevice())) {
                log.debug(logTag, "JioBaseActivity.deviceConnectionUpdate() IGNORE updated device: "
                        + device + " is not the current AllJoyn peer device (" + peerDevice
                        + ") nor is it the current device (" + JioReplicationClient.getEngineDevice() + ")");
            } else {
                // this is the alljoyn or engine device
                peerDevice = device;

                if (!device.isConnected()) {
                    log.debug(logTag, "JioBaseActivity.deviceConnectionUpdate: peer is not connected. Are we transferring? " + isTransferring);

                    if (isTransferring) {
                        // With the hotspot off, handleConnectionUpdate(true) refreshes onWifi and
                        // onHotspot, and may itself run the network-change break if the status
                        // changed.
                        hotspotEnabled = isHotspotEnabled();
                        if (!hotspotEnabled) {
                            handleConnectionUpdate(true);
                        }

                        log.debug(logTag, "JioBaseActivity.deviceConnectionUpdate() we are transferring. mIsOnWifiNetwork? " + onWifi + ", mHotspotEnabled? " + hotspotEnabled + ", mIsOnDeviceHotspot? " + onHotspot);
                        // If a network is still up (hotspot enabled, Wi-Fi, or a device hotspot),
                        // the lost connection is blamed on the peer. For example, the peer drops
                        // while this device stays on Wi-Fi, which gives a transfer break.
                        if (hotspotEnabled || onWifi || onHotspot) {
                            log.warn(logTag, "JioBaseActivity.deviceConnectionUpdate() this is a break with the peer, not a network break");

                            updateUiForTransferBreak();
                        }
                    }
                } else {
                    log.debug(logTag, "JioBaseActivity.deviceConnectionUpdate() device is still connected and advertised");
                }
            }
        }
    }


    protected void updateUiForTransferBreak() {
        log.debug(logTag, "JioBaseActivity.updateUIForTransferBreak: mIsVisible? " + isVisible);
        if (isVisible) {
            // The pending flag is cleared because the break is shown now; when the activity is
            // hidden the flag is stored instead and can be read back later.
            JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.error.transfer_break");
            mainHandler.post(new TransferBreakUpdateRunnable(this));
        } else {
            log.debug(logTag, "JioBaseActivity.updateUIForTransferBreak: record that there was a break");
            JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.error.transfer_break", true);
        }
    }

    protected void updateUiForHotspotBreak() {
        log.info(logTag, "JioBaseActivity.updateUIForHotspotBreak: mIsVisible? " + isVisible
                + ", sHotspotSupported? " + hotspotSupported
                + ", mHotspotEnabled? " + hotspotEnabled);

        if (isVisible) {
            JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.error.hotspot_loss");

            Bundle bundle = new Bundle();
            bundle.putBoolean("com.zenlerio.jio.jioswitch.hotspot_supported", hotspotSupported);
            bundle.putBoolean("com.zenlerio.jio.jioswitch.hotspot_enabled", hotspotEnabled);
            // Peer type 1 marks an Android target; the preferred box SSID is null when none was
            // saved.
            bundle.putBoolean("com.zenlerio.jio.jioswitch.target_device_is_android", peerType == 1);

            String preferredSSID = JioSwitchApplication.getStringPreference(
                    "com.zenlerio.jio.jioswitch.preferred_box_ssid", null);
            log.debug(logTag, "JioBaseActivity.updateUIForHotspotBreak: preferredSSID=" + preferredSSID);
            bundle.putString("com.zenlerio.jio.jioswitch.preferred_box_ssid", preferredSSID);

            mainHandler.post(new HotspotBreakUpdateRunnable(this, bundle));
        } else {
            log.debug(logTag, "JioBaseActivity.updateUIForHotspotBreak: record that there was a break");
            JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.error.hotspot_loss", true);
        }
    }

    protected void updateUiForConnectionLoss() {
        log.debug(logTag, "JioBaseActivity.updateUIForConnectionLoss: mIsVisible? " + isVisible);
        if (isVisible) {
            JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.error.connection_loss");
            mainHandler.post(new ConnectionLossUpdateRunnable(this));
        } else {
            log.debug(logTag, "JioBaseActivity.updateUIForConnectionLoss: record that there was a break");
            JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.error.connection_loss", true);
        }
    }


    protected boolean isHotspotInterrupted() {
        // Reads the flag that updateUiForHotspotBreak writes while the activity is hidden; it
        // defaults to false.
        boolean interrupted = JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.error.hotspot_loss", false);
        log.info(logTag, "JioBaseActivity.isHotspotInterrupted in preferences" + (interrupted ? "YES" : "NO"));
        return interrupted;
    }

    @SuppressLint("NewApi")
    protected boolean checkFileFits(long fileSize) {
        boolean fits = true;
        try {
            // The free space of the transfer directory is measured, but only after the external
            // storage state reports mounted.
            String transferDirectory = BusHandler.transferDirectory.getAbsolutePath();

            log.debug(logTag, "JioBaseActivity.defaultTransferDirectory: " + transferDirectory);

            // check storage state
            String state = Environment.getExternalStorageState();

            log.debug(logTag, "JioBaseActivity.checkFileFits external storage state=" + state);

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                StatFs stat = new StatFs(transferDirectory);
                long availableSpace;

                // Below API 18 the space is available blocks times block size; newer devices
                // report bytes directly, and the SuppressLint covers that call.
                if (Build.VERSION.SDK_INT < 18) {
                    long availableBlocks = stat.getAvailableBlocks();
                    long blockSize = stat.getBlockSize();

                    availableSpace = availableBlocks * blockSize;
                } else {
                    availableSpace = stat.getAvailableBytes();
                }

                double fillLimit = 0.95D;
                // A file fits only if it is under 95% of the free space. For example, with
                // 1,000,000,000 bytes free the limit is 950,000,000, so a 950,000,000-byte file is
                // refused.
                if (fileSize >= availableSpace * fillLimit) {
                    fits = false;
                }
            } else {
                fits = false;
            }
        } catch (Exception e) {
            log.warn(logTag, "JioBaseActivity.checkFileFits problem: " + e.toString());
        }
        return fits;
    }


    protected boolean registerConnectionListener(boolean wifiOnly) {
        log.debug(logTag, "JioBaseActivity.registerConnectionListener mNetworkBroadcastReceiver=" +
                networkReceiver);

        // Any existing receiver is unregistered first, so one connectivity receiver at most is
        // registered at a time.
        if (networkReceiver != null) {
            unregisterConnectionListener();
        }

        networkReceiver = new NetworkStateReceiver(this, wifiOnly);
        Intent intent = registerReceiver(networkReceiver, connectivityFilter);

        log.debug(logTag, "JioBaseActivity.registerConnectionListener mNetworkBroadcastReceiver=" +
                networkReceiver + ", intent=" + intent);
        connectionListenerRegistered = true;

        // registerReceiver returns the current sticky broadcast matching the filter, or null; the
        // method reports true when one was returned.
        return intent != null;
    }

    protected void handleConnectionUpdate(boolean wifiOnly) {
        log.debug(logTag, "JioBaseActivity.handleConnectionUpdate: current connection: "
                + connectionStatus);

        // The refresh updates onWifi, onBox and the other flags even when the update is then
        // ignored below.
        NetworkStatus update = refreshConnectionStatus();


        // With wifiOnly set, a new non-Wi-Fi status is neither stored nor acted on, so
        // connectionStatus keeps the last Wi-Fi state.
        if (wifiOnly && !update.isWifi()) {
            // this can happen, ignore it
            log.debug(logTag, "JioBaseActivity.handleConnectionUpdate: can ignore this update. We are only interested in WiFi updates");
            return;
        }

        log.debug(logTag, "JioBaseActivity.handleConnectionUpdate: connection update: " + update);

        // Only a real change is stored and passed on to handleNetworkChange; repeated broadcasts
        // with the same status stop here.
        if (update.isDifferentFrom(connectionStatus)) {
            log.info(logTag, "JioBaseActivity.handleConnectionUpdate: connection changed");

            connectionStatus = update;

            handleNetworkChange();
        }
    }


    protected NetworkStatus refreshConnectionStatus() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        log.debug(logTag, "JioBaseActivity.refreshConnectionStatus: netInfo: " + netInfo);

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        NetworkStatus update = new NetworkStatus(netInfo);

        // When there is no active connection, the network name is taken from the Wi-Fi SSID
        // instead.
        if (update.isNotConnected()) {
            log.debug(logTag, "JioBaseActivity.refreshConnectionStatus: wifiInfo: " + wifiInfo);
            update.setActiveNetworkName(wifiInfo.getSSID());
        }

        log.debug(logTag, "JioBaseActivity.refreshConnectionStatus: network update: "
                + update + ", mCurrentNetworkStatus: " + connectionStatus);

        isConnectedNetwork = update.isConnected();
        connectionTypeName = update.getConnectionTypeName();
        onWifi = update.isConnectedWifi();
        onBox = update.isConnectedBox();
        onHotspot = update.isConnectedHotspot();
        connectionLabel = update.getNetworkName();

        return update;
    }

    protected void unregisterConnectionListener() {
        log.debug(logTag, "JioBaseActivity.unregisterConnectionListener: mNetworkBroadcastReceiver=" +
                networkReceiver);

        // A receiver that was never registered, or was already unregistered, is left alone;
        // exceptions from the framework call are ignored.
        if (connectionListenerRegistered) {
            try {
                unregisterReceiver(networkReceiver);
            } catch (Exception e) {}

            networkReceiver = null;
            connectionListenerRegistered = false;
        }
    }


    protected synchronized void registerWifiApReceiver() {
        // A receiver registered earlier is removed before the new one is added, so one AP receiver
        // at most is registered.
        if (wifiApReceiver != null) {
            log.debug(logTag, "JioBaseActivity.registerWifiAPBroadcastReceiver: already registered "
                    + wifiApReceiver + ", " + wifiApFilter);
            unregisterWifiApReceiver();
        }

        wifiApReceiver = new WifiApStateReceiver(this);

        log.debug(logTag, "JioBaseActivity.registerWifiAPBroadcastReceiver: "
                + wifiApReceiver + ", " + wifiApFilter);

        registerReceiver(wifiApReceiver, wifiApFilter);
    }


    protected synchronized void unregisterWifiApReceiver() {
        log.debug(logTag, "JioBaseActivity.unregisterWifiAPBroadcastReceiver: mWifiAPBroadcastReceiver="
                + wifiApReceiver);

        // Besides explicit callers, handleHotspotChange also calls this when it tears down after a
        // hotspot break.
        if (wifiApReceiver != null) {
            try {
                unregisterReceiver(wifiApReceiver);
                log.debug(logTag, "JioBaseActivity.unregisterWifiAPBroadcastReceiver: unregisterReceiver DONE?");
            } catch (Exception e) {}

            wifiApReceiver = null;
        }
    }

    protected void enforceWifiBind() {
        // Binding the process to a network needs API 23 (M); older devices skip this and use the
        // system default route.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = manager.getAllNetworks();

            for (Network network : networks) {
                NetworkInfo nInfo = manager.getNetworkInfo(network);
                log.warn(logTag, "enforceWifiBind: available network #" + network.toString() + " " + nInfo);
                if (nInfo != null && nInfo.isConnected()) {
                    // Only the first connected Wi-Fi network found is bound, so process traffic
                    // goes over it even if another network is the default.
                    if (nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        boolean bound = manager.bindProcessToNetwork(network);
                        log.warn(logTag, "enforceWifiBind: " + nInfo.getTypeName() + " "
                                + nInfo.getExtraInfo() + " is " + (bound ? "" : "NOT ") + "bound");
                        break;
                    }
                }
            }
        }
    }

    protected void unbindWifiNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Passing null clears the process binding set by enforceWifiBind; exitApp calls this
            // during teardown.
            manager.bindProcessToNetwork(null);
        }
    }
}
