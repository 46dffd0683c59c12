/*
 * Shows a list of apps and drives their download, install and offer flows through a bound
 * AppMonitorService. The list holds either apps already transferred (list type 1) or partner apps
 * to fetch (list type 2). Requests go to the service with this activity's Messenger as the reply
 * target, and replies and local UI updates come back through that Messenger's ActivityHandler.
 * Downloads run as AppDownloadTask jobs on a three-thread pool; downloadQueue holds app ids and
 * the static futures list holds the matching Futures, appended together. onResume reads the launch
 * extras and initUI then picks a please-wait screen, the profile screen or a data refresh, while
 * onDestroy cancels downloads, resets app states and unbinds, in that order.
 */
package com.zenlerio.jio.switchapp.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.Toast;

import com.zenlerio.jio.jiocore.managers.JioAppManager;
import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.jiocore.objects.JioOfferObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.AlertDialogFragment;
import com.zenlerio.jio.switchapp.ui.transfer.AppActionListener;
import com.zenlerio.jio.switchapp.ui.transfer.AppsListFragment;
import com.zenlerio.jio.switchapp.ui.transfer.ExitConfirmListener;
import com.zenlerio.jio.switchapp.ui.transfer.MobileDataListener;
import com.zenlerio.jio.switchapp.ui.transfer.NetworkInterruptListener;
import com.zenlerio.jio.switchapp.ui.transfer.SimpleButtonListener;
import com.zenlerio.jio.switchapp.utils.AppMonitorService;
import com.zenlerio.jio.switchapp.utils.GoogleAnalyticsHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The listener interfaces let the list fragment and the dialogs call back here for install, retry,
 * cancel, offer and button events, so user actions from them enter the class through the
 * overriding methods below.
 */
public class JioAppsListActivity extends JioBaseActivity implements MobileDataListener, SimpleButtonListener, NetworkInterruptListener, ExitConfirmListener, AppActionListener {

    static final Logger logger = Logger.getInstance();

    private static final GoogleAnalyticsHelper googleAnalytics = GoogleAnalyticsHelper.getInstance();

    /**
     * Static, so the in-flight guard in onOfferClicked is shared by every instance of this
     * activity in the process and survives the activity being recreated.
     */
    static boolean viewOfferClicked = false;

    /**
     * Static and private, and set only by the mobile-data continue button; once true,
     * refreshAppList goes straight to installing for the rest of the process lifetime without
     * asking about mobile data again.
     */
    private static boolean mobileDataContinued = false;

    /**
     * Used as the preference key that sendWakeUpOnce reads and writes to remember that the wake-up
     * was already sent.
     */
    public static final String monitorStartedPref = null;

    public static Future<?> downloadFuture = null;

    /**
     * Set in onResume from the launch extras or an ACTION_VIEW intent; onBackPressed only logs it.
     */
    private boolean startedFromDeepLink = false;

    /**
     * Wraps this activity's ActivityHandler. It is handed to the service as the reply target and
     * is also used by sendMessage, so service replies and local updates are delivered through the
     * same handler whatever thread sends them.
     */
    final Messenger messenger = new Messenger(new ActivityHandler(this));

    /**
     * Null until onDownloadRetry creates a pool of three threads; cancelDownloads shuts it down
     * with shutdownNow and sets it back to null. onBackPressed treats a pool that is not yet both
     * shut down and terminated as downloads in progress and asks before leaving.
     */
    ExecutorService downloadExecutor = null;
    /**
     * Static list of submitted download Futures. downloadOrQueueApp appends here right after
     * adding the app id to downloadQueue, and onCancelRequested looks a Future up by the app id's
     * position in downloadQueue, so cancelling depends on the two lists holding matching
     * positions.
     */
    public static List<Future> futures = new ArrayList<Future>();
    public static int activeDownloads = 0;

    /**
     * App ids in queueing order, created lazily with room for 20. createFragment treats null as
     * nothing queued yet and rebuilds the queue from the partner list.
     */
    ArrayList<Integer> downloadQueue;

    private ArrayList<JioAppObject> appList = null;
    /**
     * Selection handed over by onProgressUpdate, keyed by app id; installApps walks it with keyAt
     * and get.
     */
    SparseArray<JioAppObject> selectedApps = null;
    /**
     * 1 selects the transferred list and 2 the partner list; onResume reads it from the extras
     * with 2 as the default, and createFragment stores it in preferences. The network-interrupt
     * dialog and the offline please-wait path in initUI apply only to type 2.
     */
    int appListType;

    /**
     * Running byte total for the current batch: onProgressUpdate sets it, a retry adds the app's
     * size and a cancel that took effect subtracts it.
     */
    long totalFileSize = 0;
    JioAppObject pendingApp;
    /**
     * Starts null; createFragment, onPause, initUI, sendWakeUpOnce and clearNotifications check it
     * for null before use.
     */
    AppMonitorService appMonitorService;
    /**
     * Recomputed on each onResume that has extras, from the notification flag that
     * checkIfStartedFromNotification removes once read.
     */
    boolean startedFromNotification;

    /**
     * Cleared in this class only by unbindFromAppMonitorService; bindToAppMonitorService reads it
     * but does not set it. It gates deep-link handling, recording a notification start and the
     * offline please-wait choice in initUI.
     */
    boolean serviceBound = false;
    boolean useDefaultSsl;
    /**
     * The same connection instance is passed to bindService and to unbindService, as Android needs
     * the identical object to undo a binding.
     */
    private ServiceConnection serviceConnection = new AppMonitorServiceConnection(this);
    /**
     * Set when the user confirms leaving through the back dialog; onDestroy then leaves
     * notification id 1 in place instead of cancelling it.
     */
    private boolean exiting = false;

    float progressFraction;
    long lastUpdateTime;
    /**
     * Built by initNotification; clearNotifications cancels notification id 1 through
     * notificationManager.
     */
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;

    public JioAppsListActivity() {
        super("JioAppsListActivity");

    }

    /**
     * Hides the please-wait overlay and shows the service error alert. The tag lookup keeps a
     * second alert from stacking on one already present, and nothing is shown while the activity
     * is not visible.
     */
    final void showServiceError() {
        long now = System.currentTimeMillis();
        logger.warn("JioAppsListActivity", "showServiceError: turnOffPleaseWait [" + now + "]");
        turnOffPleaseWait(now);

        FragmentManager fm = this.getSupportFragmentManager();
        Fragment errorFragment = fm.findFragmentByTag("AlertDialogFragment");
        logger.debug("JioAppsListActivity", "showServiceError: " + errorFragment + ", resumed? " + (errorFragment == null ? "-" : errorFragment.isResumed()) + ", visible? " + isVisible);
        if (errorFragment == null && isVisible) {
            Bundle bundle = new Bundle();
            bundle.putString("title", getResources().getString(R.string.service_error_title));
            bundle.putString("message", getResources().getString(R.string.service_error_message));
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setArguments(bundle);
            dialog.show(fm, "AlertDialogFragment");
        }
    }

    /**
     * Set when the profile screen is launched and never reset in this class, so each activity
     * instance opens that screen at most once.
     */
    private boolean profileScreenShowing;

    /**
     * Reset to true on every onResume that has extras, and only a JIOSWITCH_AVAILABLE extra can
     * make it false; that extra is removed after reading, so a later resume falls back to true.
     * createFragment fetches a list from the service only while this is true.
     */
    private boolean jioSwitchAvailable;

    /**
     * Forwards the current launch extras to ConsumerProfileActivity and starts it through a
     * runnable posted to mainHandler, so the launch runs as a later message rather than inside the
     * current call.
     */
    private void showProfileInputScreen() {
        if (profileScreenShowing) {
            logger.debug("JioAppsListActivity", "PROFILE showProfileInputScreen - screen is already being shown");
        } else {
            profileScreenShowing = true;

            long now = System.currentTimeMillis();
            logger.warn("JioAppsListActivity", "showProfileInputScreen: turnOffPleaseWait [" + now + "]");
            turnOffPleaseWait(now);
            logger.debug("JioAppsListActivity", "PROFILE showProfileInputScreen");
            Intent intent = new Intent(this, ConsumerProfileActivity.class);
            Bundle extras = this.getIntentExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
            mainHandler.post(new StartActivityRunnable(this, intent));
            logger.debug("JioAppsListActivity", "PROFILE showProfileInputScreen done?");
        }
    }

    @Override
    protected Fragment getCurrentFragment() {
        // Builds a new fragment on every call rather than returning one that already exists.
        Fragment fragment = createFragment();
        return fragment;
    }

    /**
     * For type 1 it takes the service's cached transferred list, and when none is cached asks the
     * service to load it from file with reply to messenger while this fragment starts empty. For
     * type 2 it takes the partner list, and when no downloadQueue exists yet every partner app
     * goes through downloadOrQueueApp, which queues only apps in state 2 or 3. Without a service,
     * or with jioSwitchAvailable false, the fragment gets an empty list.
     */
    protected AppsListFragment createFragment() {
        logger.debug("JioAppsListActivity", "createFragment() APP LIST should be " + (appListType == 1 ? "transferred" : "partner") + " apps");
        appList = null;
        logger.debug("JioAppsListActivity", "createFragment() APP LIST mAppMonitorService=" + appMonitorService + ", mJioSwitchAvailable? " + jioSwitchAvailable);
        if (appMonitorService != null && jioSwitchAvailable) {
            if (appListType == 1) {
                appList = appMonitorService.getTransferredAppList();
                logger.debug("JioAppsListActivity", "createFragment() there are " + (appList == null ? "no" : appList.size()) + " transferred apps available");
                if (appList == null) {
                    logger.debug("JioAppsListActivity", "we need to get transferred apps list from file: mLocalMessenger=" + messenger);
                    appMonitorService.updateTransferredAppsFromFile(2, messenger);
                }
            } else {
                appList = appMonitorService.getPartnerAppsList();
                logger.debug("JioAppsListActivity", "createFragment() APP LIST there are " + (appList == null ? "-" : appList.size()) + " partner apps available. mIsOnBoxNetwork? "
                        + (onBox ? "YES" : "NO"));
                if (appList != null) {
                    if (downloadQueue == null) {
                        logger.debug("JioAppsListActivity", "createFragment() APP LIST  there are " + appList.size()
                                + " apps, we are on the box, so rebuild download queue");
                        for (JioAppObject app : appList) {
                            downloadOrQueueApp(app, app.getFileSize());
                        }
                    }
                }
            }
        }
        // Remembers which list was built last.
        JioSwitchApplication.setIntPreference("com.zenlerio.jio.jioswitch.which_app_list", appListType);

        // Gives the fragment an empty list instead of null when the service had nothing.
        if (appList == null) {
            appList = new ArrayList<JioAppObject>();
        }
        // The flags are passed as values, so the fragment sees the connection and download state
        // as it is at this moment.
        AppsListFragment fragment = AppsListFragment.newInstance(appList, appListType == 1, jioSwitchAvailable, onBox, isConnectedNetwork, isDownloadExecutorActive());
        logger.debug("JioAppsListActivity", "createFragment APP LIST return new instance created");
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binding starts in onCreate because bindService returns before the connection is made;
        // code that runs before then sees serviceBound false.
        super.onCreate(savedInstanceState);
        logger.debug("JioAppsListActivity", "onCreate() mIsOnBoxNetwork? " + onBox + ", mIsConnected? " + isConnectedNetwork);
        // Register for network change
        this.registerConnectionListener(false);
        logger.debug("JioAppsListActivity", "onCreate: registerConnectionListener");
        bindToAppMonitorService();
        logger.debug("JioAppsListActivity", "onCreate: bindToAppMonitorService");

        initNotification();
        logger.debug("JioAppsListActivity", "onCreate: initDownloadNotification");
        refreshConnectionStatus();
    }

    /**
     * Sends the wake-up at most once while the preference is kept; if the service is not set yet
     * the preference stays false and the next initUI tries again.
     */
    private void sendWakeUpOnce() {
        final boolean doneOnce = JioSwitchApplication.getBooleanPreference(monitorStartedPref, false);
        if (appMonitorService != null && !doneOnce) {
            appMonitorService.sendMadmeWakeUp();
            JioSwitchApplication.setBooleanPreference(monitorStartedPref, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        logger.debug("JioAppsListActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        if (resultCode == RESULT_OK) {
            if (data != null) {
                getIntent().putExtras(data.getExtras());
                setIntent(data);
            }

            initNotification();
            updateAppsListFragment();
        } else {
            logger.debug("JioAppsListActivity", "onActivityResult user cancelled?");
            goToStartScreen();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes the following onResume read the new intent's extras instead of those the
        // activity was first started with.
        super.onNewIntent(intent);
        setIntent(intent);
        logger.debug("JioAppsListActivity", "onNewIntent(" + intent + ")");
    }

    @Override
    public void onStart() {
        super.onStart();

        logger.debug("JioAppsListActivity", "onStart");
    }

    /**
     * Reads the launch extras each time: list type, notification and deep-link flags (both removed
     * once read) and availability. A notification start is recorded with the service only if it is
     * already bound, and it also sets exit_on_back; a deep link is handled only when bound and the
     * intent action is ACTION_VIEW. It ends with a connection refresh and initUI, so a resume
     * while connected normally asks the service for fresh app data.
     */
    @Override
    public void onResume() {
        super.onResume();
        logger.debug("JioAppsListActivity", "onResume: mIsOnBoxNetwork? " + onBox );

        this.clearNotifications(true);
        // Only the partner list reacts to being offline here, and only while the activity is
        // visible.
        if (!isConnectedNetwork && appListType == 2) {
            if (isVisible) {
                this.showNetworkInterruptDialog();
            }
        }

        Bundle extras = this.getIntentExtras();
        if (extras != null) {
            appListType = extras.getInt("com.zenlerio.jio.jioswitch.which_app_list", 2);

            startedFromNotification = checkIfStartedFromNotification(extras);

            startedFromDeepLink = checkIfStartedFromDeepLink(extras);

            if (startedFromNotification) {
                logger.debug("JioAppsListActivity", "onResume: mIsStartedFromNotification, mAppMonitorServiceConnected?" + serviceBound);
                if (serviceBound) {
                    appMonitorService.recordStartFromNotification();
                    // done with this flag now
                    startedFromNotification = false;
                }
                JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.exit_on_back", true);
            } else if (startedFromDeepLink) {
                if (serviceBound) {
                    if (getIntent().getAction() != null && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                        handleIntentForDeepLink();
                    }
                }
            }

            // Read for logging only.
            final int numShows = JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_COUNT", -1);
            logger.debug("JioAppsListActivity", "onResume: alarmCount=" + numShows);

            this.jioSwitchAvailable = true;
            if (extras.containsKey("JIOSWITCH_AVAILABLE")) {
                this.jioSwitchAvailable = extras.getBoolean("JIOSWITCH_AVAILABLE");
                // now clear the intent extras
                this.getIntent().removeExtra("JIOSWITCH_AVAILABLE");
            }
            logger.debug("JioAppsListActivity", "onResume: mJioSwitchAvailable=" + jioSwitchAvailable);
        }

        logger.debug("JioAppsListActivity", "onResume: mIsStartedFromNotification: " + (startedFromNotification ? "YES" : "NO"));

        logger.info("JioAppsListActivity", "crash onResume: need to call initUI");

        this.refreshConnectionStatus();
        this.initUI();
    }

    @Override
    public void onPause() {
        // Dismissed first so no interrupt dialog stays up after pausing; onResume shows it again
        // if the connection is still down.
        this.dismissNetworkInterruptDialog();
        super.onPause();

        logger.debug("JioAppsListActivity", "onPause");

        // Persists the list state through the service on every pause, so app states are kept if
        // the activity is destroyed.
        if (appMonitorService != null) {
            appMonitorService.saveAppListToFile(appListType);
        }

        this.loadData();
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.debug("JioAppsListActivity", "onStop");
    }

    @Override
    public void onDestroy() {
        // After the user confirmed exit through the back dialog the notification is kept;
        // otherwise notification id 1 is cancelled, while the service's notifications are left
        // alone because false is passed.
        if (!exiting) {
            this.clearNotifications(false);
        }
        // cancelDownloads runs before unbinding because resetAppStates, which it calls, pushes
        // every app to appMonitorService and saves the list.
        this.cancelDownloads();

        JioSwitchApplication.setAppIdle();

        unbindFromAppMonitorService();

        this.unregisterConnectionListener();

        super.onDestroy();

        logger.debug("JioAppsListActivity", "onDestroy()");
    }

    @Override
    protected void handleNetworkChange() {
        logger.debug("JioAppsListActivity", "handleNetworkConnectionChange() ");
        logger.debug("JioAppsListActivity", "handleNetworkConnectionChange() mIsConnected? " + isConnectedNetwork);
        logger.debug("JioAppsListActivity", "handleNetworkConnectionChange() mIsOnWifiNetwork? " + onWifi);
        logger.debug("JioAppsListActivity", "handleNetworkConnectionChange() mIsOnBoxNetwork? " + onBox);
        logger.debug("JioAppsListActivity", "handleNetworkConnectionChange() mIsOnDeviceHotspot? " + onHotspot);
        logger.debug("JioAppsListActivity", "handleNetworkConnectionChange() mActiveNetworkName=" + connectionLabel);

        logger.warn("JioAppsListActivity", "handleNetworkConnectionChange() call initUI");
        if (!isConnectedNetwork && appListType == 2) {
            if (isVisible) {
                showNetworkInterruptDialog();
            }
        } else {
            if (appListType == 2) {
                dismissNetworkInterruptDialog();
            }
        }

        this.cancelDownloads();
        this.initUI();
    }

    /**
     * Offline, on the partner list, it shows please-wait until the service is bound and afterwards
     * refreshes the fragment from what the service holds; the transferred list does nothing.
     * Online, it opens the profile screen when no profile is known, otherwise it shows
     * please-wait, sends the one-time wake-up and asks the service to update app data with code 2,
     * replying to messenger.
     */
    final void initUI() {
        logger.debug("JioAppsListActivity", "initUI mIsConnected? " + isConnectedNetwork);
        if (!isConnectedNetwork) {
            logger.debug("JioAppsListActivity", "initUI: mAppMonitorServiceConnected=" + serviceBound + ", turnOnPleaseWait?");
            if (appListType == 2) {
                if (!serviceBound) {
                    long now = System.currentTimeMillis();
                    logger.warn("JioAppsListActivity", "initUI: turnOnPleaseWait [" + now + "]");
                    turnOnPleaseWait(now);
                } else {
                    updateAppsListFragment();
                }
            }
        } else {
            logger.debug("JioAppsListActivity", "initUI mIsConnected");

            if (this.isProfileInputRequired()) {
                logger.debug("JioAppsListActivity", "initUI PROFILE show profile screen");
                showProfileInputScreen();
            } else {

                // refresh the apps data
                logger.debug("JioAppsListActivity", "initUI: mAppMonitorService=" + appMonitorService);
                long now = System.currentTimeMillis();
                logger.warn("JioAppsListActivity", "initUI: updateAppData turnOnPleaseWait [" + now + "]");
                turnOnPleaseWait(now);

                this.sendWakeUpOnce();

                if (appMonitorService != null) {
                    Bundle extras = this.getIntentExtras();
                    logger.debug("JioAppsListActivity", "crash initUI mAppMonitorService=" + appMonitorService + ", extras: " + extras);
                    appMonitorService.updateAppData(extras, messenger, 2);
                }
            }
        }
    }

    @Override
    public void onAppActionRequested(JioAppObject appObj) {
        logger.debug("JioAppsListActivity", "APP INSTALL onInstallApp");

        googleAnalytics.trackEvent(getResources().getStringArray(R.array.ras_install_button), getApplicationContext());

        if (appMonitorService.isAppValid(appObj)) {
            this.sendMessage(14, appObj);

            Uri appUri = this.getAppUri(appObj);
            final String appIconUri = this.getIconUrl(appObj);

            logger.debug("JioAppsListActivity", "APP INSTALL onInstallApp: appUri: " + appUri + ", appIconUri: " + appIconUri);

            Bundle args = new Bundle();
            args.putInt("org.reliance.jio.ACTION", 1);
            args.putInt("org.reliance.jio.APP_LIST_TYPE", this.appListType);
            args.putInt("org.reliance.jio.APP_ID", appObj.getAppIdRaw());
            args.putString("org.reliance.jio.APP_PACKAGE_NAME", appObj.getPackageName());
            args.putString("org.reliance.jio.APP_NAME", appObj.getAppName());
            args.putString("org.reliance.jio.APP_ICON_PATH", appIconUri);
            args.putBoolean("org.reliance.jio.APP_HAS_OFFER", appObj.hasOffer());
            args.putParcelable("org.reliance.jio.APP_URI", appUri);

            // create an install intent
            appMonitorService.installApp(args, this.messenger);
        } else {
            if (appObj.getState() != 9
                    && appObj.getState() != 2
                    && appObj.getState() != 1) {
                logger.warn("JioAppsListActivity", "APP INSTALL onInstallApp: PROBLEM: selectedApp " + appObj.getAppName() + ": filePath=" + appObj.getFilePath() + " is invalid!!");
                this.sendMessage(8, appObj);
            }
            if (appObj.getState() == 2) {
            }
        }
        logger.debug("JioAppsListActivity", "APP INSTALL onInstallApp - app passed to monitor service");
    }

    /**
     * After a download: an app whose file failed its check (state 8) shows its row's retry; any
     * other goes on to the install request.
     */
    final void updateAppState(JioAppObject appObj) {
        if (appObj.getState() == 8) {
            this.sendMessage(8, appObj);
        } else {
            this.onAppActionRequested(appObj);
        }
    }

    @Override
    public void onOfferClicked(int position, JioAppObject appObj) {
        logger.warn("JioAppsListActivity", "onViewOffer(" + position + "," + appObj.getAppName() + ") mIsViewOfferClicked? " + viewOfferClicked);
        googleAnalytics.trackEvent(getResources().getStringArray(R.array.ras_view_offer), getApplicationContext());
        // viewOfferClicked blocks a second tap while the request is in flight; the answer (message
        // 10) clears it.
        if (!viewOfferClicked) {
            viewOfferClicked = true;
            long now = System.currentTimeMillis();
            logger.warn("JioAppsListActivity", "onViewOffer: turnOnPleaseWait [" + now + "]");
            turnOnPleaseWait(now);

            final String appIconUrl = this.getIconUrl(appObj);
            logger.debug("JioAppsListActivity", "onViewOffer: appIconPath for notification: " + appObj.getLogoUrl());

            Bundle appArgs = new Bundle();

            appArgs.putInt("org.reliance.jio.ACTION", 2);
            appArgs.putInt("org.reliance.jio.APP_LIST_TYPE", appListType);
            appArgs.putInt("org.reliance.jio.APP_INDEX", position);
            appArgs.putInt("org.reliance.jio.APP_ID", appObj.getAppIdRaw());
            appArgs.putBoolean("org.reliance.jio.APP_ACTIVATED", appObj.isActivated());
            appArgs.putString("org.reliance.jio.APP_NAME", appObj.getAppName());
            appArgs.putString("org.reliance.jio.APP_PACKAGE_NAME", appObj.getPackageName());
            appArgs.putString("org.reliance.jio.APP_ICON_PATH", appIconUrl);
            appArgs.putInt("org.reliance.jio.OFFER_ID", appObj.getOffer().getOfferId());

            logger.debug("JioAppsListActivity", "onViewOffer: app params: " + appArgs);
            appMonitorService.requestOffer(appArgs, this.messenger);
        }
    }

    @Override
    public void onProgressUpdate(SparseArray<JioAppObject> selectedApps, long totalFileSize2) {
        this.totalFileSize = totalFileSize2;
        this.selectedApps = selectedApps;

        appMonitorService.saveAppListToFile(appListType);

        logger.debug("JioAppsListActivity", "APP INSTALL onInstallApps() there are " + selectedApps.size() + " selected or downloaded apps");
        final int numToDownload = selectedApps.size();
        JioSwitchApplication.setAppActive();

        this.installApps(totalFileSize2);
    }

    /**
     * User wants to transfer/download/install the selected apps.<br/>
     */
    public void installApps(long totalFileSize2) {
        int numToInstall = this.selectedApps.size();
        if (this.downloadQueue != null && !this.isDownloadExecutorActive()) {
            this.downloadQueue.clear();
        }

        if (this.futures != null && !this.isDownloadExecutorActive()) {
            this.futures.clear();
        }

        for (int i = 0; i < numToInstall; i++) {
            final int appId = this.selectedApps.keyAt(i);
            JioAppObject selectedApp = this.selectedApps.get(appId);

            logger.debug("JioAppsListActivity", "APP INSTALL onInstallApps() app[" + i + "] " + appId + ":" + selectedApp.getPackageName() + " state: " + selectedApp.getState());
            if ((!selectedApp.isDownloading() || selectedApp.isUpdateAvailable()) && selectedApp.getState() != 9) {
                selectedApp.setState(2);

                // Passing false keeps this call from adding the app's size to totalFileSize again.
                this.onDownloadRetry(selectedApp, totalFileSize2, false);

                logger.warn("onApp install totalFileSize ", String.valueOf(totalFileSize2));
            } else {
                this.onAppActionRequested(selectedApp);
            }
        }
        logger.debug("JioAppsListActivity", "APP INSTALL onInstallApps() downloadThread / install finished");
    }

    @Override
    public void onDownloadRetry(JioAppObject selectedApp, long fileSize, boolean retryApp) {
        logger.debug("JioAppsListActivity", "onDownloadApp() APP INSTALL selectedApp=" + selectedApp);
        logger.debug("JioAppsListActivity", "onDownloadApp() filesize" + fileSize);
        if (retryApp) {
            totalFileSize += fileSize;
        }
        if (this.downloadExecutor == null || this.downloadExecutor.isTerminated()) {
            downloadExecutor = Executors.newFixedThreadPool(3);
        }
        this.downloadApp(selectedApp, fileSize);
    }

    /**
     * Returns true when a profile is needed and the launch came neither from a notification nor
     * from a deep link. A profile is needed when there are no extras, or when the list type is 2
     * and neither gender nor age group is set. Example: extras with type 1 and no profile give
     * false; no extras at all give true.
     */
    private boolean isProfileInputRequired() {
        logger.debug("JioAppsListActivity", "PROFILE isProfileInputRequired: are we connected? " + (isConnectedNetwork ? "YES" : "NO") + ", are we on box? " + (onBox ? "YES" : "NO"));
        Bundle extras = this.getIntentExtras();

        boolean startedFromNotification = false;
        boolean startedFromDeepLink = false;
        boolean profileCheckNeeded = true;
        if (extras != null) {
            final int listType = extras.getInt("com.zenlerio.jio.jioswitch.which_app_list", 2);

            String gender = extras.getString("com.zenlerio.jio.jioswitch.gender");
            String ageGroup = extras.getString("com.zenlerio.jio.jioswitch.age_group");

            startedFromNotification = extras.getBoolean("com.zenlerio.jio.jioswitch.start_from_notification");
            startedFromDeepLink = extras.getBoolean("com.zenlerio.jio.jioswitch.start_from_deeplink");


            logger.debug("JioAppsListActivity", "PROFILE isProfileInputRequired? appListType: " + listType + ", gender: " + gender + ", agrGroup: " + ageGroup);


            // Either value being present counts as having a profile.
            profileCheckNeeded = (listType == 2 && (gender == null && ageGroup == null));
        }
        logger.warn("JioAppsListActivity", "PROFILE isProfileInputRequired: do we have a profile? " + (!profileCheckNeeded ? "YES" : "NO"));
        return profileCheckNeeded && !startedFromNotification && !startedFromDeepLink;
    }

    /**
     * The flag is removed from both the bundle and the intent so a later resume with the same
     * intent does not count the notification start again.
     */
    private boolean checkIfStartedFromNotification(final Bundle extras) {
        final boolean startedFromNotification = extras.getBoolean("com.zenlerio.jio.jioswitch.start_from_notification");

        logger.info("JioAppsListActivity", "checkIfStartedFromNotification: " + (startedFromNotification ? "YES" : "NO"));
        extras.remove("com.zenlerio.jio.jioswitch.start_from_notification");
        this.getIntent().removeExtra("com.zenlerio.jio.jioswitch.start_from_notification");

        return startedFromNotification;
    }
    //deep link workflow
    private boolean checkIfStartedFromDeepLink(final Bundle extras) {
        boolean startedFromDeepLink = extras.getBoolean("com.zenlerio.jio.jioswitch.start_from_deeplink");
        if(getIntent().getAction()!=null && Intent.ACTION_VIEW.equals(getIntent().getAction())){ //Check if started from Search or deep link
            startedFromDeepLink = true;
        }
        logger.info("JioAppsListActivity", "checkIfStartedFromDeepLink: " + (startedFromNotification ? "YES" : "NO"));
        extras.remove("com.zenlerio.jio.jioswitch.start_from_deeplink");
        this.getIntent().removeExtra("com.zenlerio.jio.jioswitch.start_from_deeplink");

        return startedFromDeepLink;
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. serviceBound is read here but set
     * elsewhere.
     */
    private void bindToAppMonitorService() {
        logger.debug("JioAppsListActivity", "bindToAppMonitorService: mAppMonitorServiceConnected? " + serviceBound);
        if (!serviceBound) {
            logger.debug("JioAppsListActivity", "bindToAppMonitorService: mConnection: " + serviceConnection);
            if (serviceConnection != null) {
                Intent intent = new Intent(this, AppMonitorService.class);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                logger.warn("JioAppsListActivity", "bindToAppMonitorService: mConnection is NULL - CANNOT BIND TO APP MONITOR SERVICE");
            }

            logger.debug("JioAppsListActivity", "bindToAppMonitorService CALLED");
        }
    }

    /**
     * Unbinds only when bound and then clears the flag, so the second call, reached from onDestroy
     * after the exit button, does nothing.
     */
    private void unbindFromAppMonitorService() {
        logger.debug("JioAppsListActivity", "SERVICE BIND: unbindFromAppMonitorService() mConnection: " + serviceConnection);
        // Unbind from the service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Prepares an ongoing, auto-cancel builder whose tap reopens this activity; CLEAR_TOP with
     * SINGLE_TOP brings an existing instance forward through onNewIntent instead of stacking a new
     * one. Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent whose extras are
     * updated on each call.
     */
    private void initNotification() {
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification_icon)
                .setContentTitle((CharSequence) "switchNwalk")
                .setOngoing(true).setAutoCancel(true);
        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, JioAppsListActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(JioAppsListActivity.class);
        stackBuilder.addNextIntent(notifyIntent);
        // Creates the PendingIntent
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);
    }

    /**
     * Cancels notification id 1 when the manager exists; the service's own notifications are
     * cancelled only when the flag is true and the service is set. onResume passes true, onDestroy
     * false.
     */
    private void clearNotifications(final boolean isClearFileNotificationCount) {
        if (this.notificationManager != null) {
            this.notificationManager.cancel(1);
        }
        if (appMonitorService != null && isClearFileNotificationCount) {
            this.appMonitorService.cancelNotifications();
        }
    }

    /**
     * Posts the list refresh to mainHandler as a separate message; while the activity is not
     * visible nothing is posted, so it keeps its old list until initUI runs again on resume.
     */
    final void updateAppsListFragment() {
        logger.warn("JioAppsListActivity", "updateAppsListFragment: APP LIST mIsVisible? " + (isVisible ? "YES" : "NO"));
        if (isVisible) {
            this.mainHandler.post(new UpdateAppsListFragmentRunnable(this));
            logger.warn("JioAppsListActivity", "updateAppsListFragment: DONE");
        }
    }

    /**
     * Checks space for the app, then tells the list with message 3 and looks for a file the
     * service already has. A local file raises the app to at least state 4, records its path and
     * sends message 1 instead of downloading. Otherwise a remote path is needed: with none, the
     * app fails to state 8 and message 9 is sent unless it is in state 9; with one,
     * downloadOrQueueApp queues it. Past the space check the service always gets the updated app.
     */
    private void downloadApp(JioAppObject selectedApp, long fileSize) {
        logger.info("JioAppsListActivity", "downloadApp() filesize: " + fileSize);
        logger.info("JioAppsListActivity", "downloadApp() app: " + selectedApp.getPackageName());


        // check for enough device space
        final boolean enoughDeviceSpace = this.checkFileFits(selectedApp.getFileSize());
        // The space check uses the app's own getFileSize, not the fileSize argument, which only
        // goes on to the download task.
        if (!enoughDeviceSpace) {
            Toast.makeText(this, "There is not enough space on this device", Toast.LENGTH_LONG).show();
            if (selectedApp.getState() != 9) {
                selectedApp.setState(8);
                this.sendMessage(9);
            }
        } else {
            // determine if this app is supported by this device?
            boolean appCompatible = selectedApp.isOsSupported();
            logger.info("JioAppsListActivity", "downloadApp() app: " + selectedApp.getPackageName() + " is it supported? " + appCompatible);
            this.sendMessage(3, selectedApp);
            // Built here but shown only when no download path exists.
            Toast toast = Toast.makeText(this, "There is no file available!", Toast.LENGTH_LONG);

            File localAppFile = appMonitorService.getAppFile(selectedApp);
            if (localAppFile != null) {
                // Raising only states below 4 keeps any higher state the app already reached.
                if (selectedApp.getState() < 4) {
                    selectedApp.setState(4);
                }
                selectedApp.setFilePath(localAppFile.getAbsolutePath());

                // notify user so he can install
                this.sendMessage(1, selectedApp);
                logger.info("JioAppsListActivity", "downloadApp() send message to show install option");
            } else {
                String downloadUri = appMonitorService.getAppFilePath(selectedApp);
                logger.debug("JioAppsListActivity", "downloadApp() get app " + selectedApp.getPackageName() + " from " + downloadUri);
                // if we still cannot find it. fail the download and notify humans
                if (downloadUri == null && selectedApp.getState() != 9) {
                    toast.show();
                    selectedApp.setState(8);
                    this.sendMessage(9);
                } else {
                    logger.debug("JioAppsListActivity", "downloadApp() need to download app file: " + selectedApp.getFileName());
                    this.downloadOrQueueApp(selectedApp, fileSize);
                }
            }

            appMonitorService.updateApp(selectedApp);
        }
    }

    /**
     * Only apps in state 2 or 3 are queued; others are ignored. The id is always added to
     * downloadQueue, but the task is submitted and its Future recorded only while an executor
     * exists and has not terminated, so when createFragment rebuilds the queue before any pool
     * exists, ids are queued without jobs.
     */
    private synchronized void downloadOrQueueApp(JioAppObject appObj, long fileSize) {

        logger.warn("downloadOrQueueApp filesize ", String.valueOf(fileSize));
        // check queue here
        final int state = appObj.getState();
        if (state == 2 || state == 3) {
            if (this.downloadQueue == null) {
                logger.info("JioAppsListActivity", "downloadOrQueueApp() mDownloadQueue is null - create");
                // create if necessary
                this.downloadQueue = new ArrayList<Integer>(20);
            }
            logger.debug("JioAppsListActivity", "downloadOrQueueApp - app(" + appObj.getPackageName() + ") should be queued now");
            logger.debug("JioAppsListActivity", "downloadOrQueueApp - mDownloadQueue has now " + this.downloadQueue.size() + " items");

            AppDownloadTask downloadTask = new AppDownloadTask(this, appObj, fileSize);
            this.downloadQueue.add(appObj.getAppIdRaw());
            if (this.downloadExecutor != null && !this.downloadExecutor.isTerminated()) {
                Future<?> future = this.downloadExecutor.submit(downloadTask);
                // Inserting at futures.size() appends at the end, matching the position just given
                // to the id in downloadQueue.
                JioAppsListActivity.futures.add(futures.size(), future);
            }
        }
    }

    /**
     * Resolves the logo path against the box URL when on the box network and against the server
     * URL otherwise; under java.net.URL rules an absolute logo URL replaces the base entirely. A
     * null app or any parsing error gives null.
     */
    private String getIconUrl(JioAppObject appObj) {
        URL iconUrl = null;
        String httpIconUrl = null;
        if (appObj != null) {
            final String iconUri = appObj.getLogoUrl();
            try {
                URL urlBase = null;
                if (onBox) {
                    urlBase = new URL(JioSwitchApplication.getBoxUrl());
                } else {
                    urlBase = new URL(JioSwitchApplication.getServerUrl());
                }
                iconUrl = new URL(urlBase, iconUri);
            } catch (Exception e) {
                logger.warn("JioAppsListActivity", "problem getting icon url: " + e.toString());
            }
            if (iconUrl != null) {
                httpIconUrl = iconUrl.toExternalForm();
            }
        }
        return httpIconUrl;
    }

    /**
     * Prefers a file Uri for a file the service already has, otherwise parses the service's remote
     * path.
     */
    private Uri getAppUri(JioAppObject appObj) {
        Uri appUri = null;
        File appFile = appMonitorService.getAppFile(appObj);
        if (appFile != null) {
            appUri = Uri.fromFile(appFile);
        } else {
            final String downloadUri = appMonitorService.getAppFilePath(appObj);
            appUri = Uri.parse(downloadUri);
        }
        return appUri;
    }

    @Override
    public void onButtonClicked(Button button) {
        final int tag = this.getButtonTag(button);
        logger.info("JioAppsListActivity", "onButtonPressed: tag=" + tag);
        switch (tag) {
        case R.string.back_pressed_yes: {
            this.exiting = true;
            this.cancelDownloads();
            JioSwitchApplication.setAppIdle();
            unbindFromAppMonitorService();
            JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.exit_on_back");
            System.gc();
            break;
        }
        case R.string.button_done:
            this.goToStartScreen();
            break;
        case R.string.button_ok:
            logger.debug("JioAppsListActivity", "go to start screen");
            goToStartScreen();
            break;
        case R.string.dialog_connection_loss_ok_button:
            Fragment connectionLossDialog = this.getSupportFragmentManager().findFragmentByTag("ConnectionLossDialogFragment");
            // The dialog is dismissed only if resumed; gotoConnectionControl runs in either case.
            if (connectionLossDialog != null && connectionLossDialog.isResumed()) {
                DialogFragment dialogFragment = (DialogFragment) connectionLossDialog;
                dialogFragment.dismiss();
            }
            gotoConnectionControl();
            break;
        case R.string.done_confirm:
            goToStartScreen();
            break;
        case R.string.exit_confirm_yes:
            logger.warn("JioAppsListActivity", "exit confirmed - will try kill running downloads");
            JioSwitchApplication.setAppIdle();
            this.cancelDownloads();
            exitApp();
            break;
        case R.string.mobile_data_cancel:
            break;
        case R.string.mobile_data_continue:
            mobileDataContinued = true;
            AppsListFragment fragment = (AppsListFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment != null) {
                fragment.installSelected();
            }
            break;
        default:
            super.onButtonClicked(button);
            break;
        }
    }

    private void goToStartScreen() {
        Intent intent = new Intent(JioAppsListActivity.this, StartActivity.class);
        this.startActivityIntent(intent, true);
    }

    /**
     * True only for an executor that exists and is neither shut down nor terminated; installApps
     * and createFragment rely on it.
     */
    private boolean isDownloadExecutorActive() {
        return (this.downloadExecutor != null && !this.downloadExecutor.isTerminated() && !this.downloadExecutor.isShutdown());
    }

    /**
     * First turns state 3 into 8, then sets state 1 on any app that is not installed, not
     * downloading and not in state 8 or 9. Example: a state 3 app becomes 8 and keeps it; a state
     * 2 app that is neither installed nor downloading becomes 1. Each app is pushed to the service
     * and the list is saved once at the end.
     */
    private void resetAppStates() {
        JioAppObject appObj;
        // reset state to show all apps that have not been downloaded yet
        for (Iterator<JioAppObject> iterator = this.appList.iterator(); iterator.hasNext();) {
            appObj = iterator.next();
            if (appObj.getState() == 3) {
                appObj.setState(8);
            }
            if (!appObj.isInstalled() && !appObj.isDownloading()
                    && appObj.getState() != 8
                    && appObj.getState() != 9) {
                appObj.setState(1);
            }
            this.appMonitorService.updateApp(appObj);
        }

        this.appMonitorService.saveAppListToFile(appListType);
    }

    /**
     * cancels outstanding downloads for selected/downloaded apps
     */
    public void cancelDownloads() {
        if (appList != null) {
            if (JioAppsListActivity.futures != null) {
                JioAppsListActivity.futures.clear();
            }
            if (this.downloadQueue != null) {
                this.downloadQueue.clear();
            }
            if (this.downloadExecutor != null) {
                this.downloadExecutor.shutdownNow();
                this.downloadExecutor = null;
            }
            resetAppStates();
        }
    }

    @Override
    public void onCancelRequested(JioAppObject app) {
        if (!futures.isEmpty()) {
            int appIndex = downloadQueue.indexOf(app.getAppIdRaw());
            if (appIndex != -1) {
                Future<?> future = futures.get(appIndex);
                if (future != null) {
                    future.cancel(true);
                    if (future.isCancelled()) {
                        this.totalFileSize -= app.getFileSize();
                        this.appMonitorService.updateApp(app);
                        this.appMonitorService.saveAppListToFile(appListType);
                    }
                }
            }
        }
    }

    @Override
    public void refreshAppList() {
        googleAnalytics.trackEvent(getResources().getStringArray(R.array.ras_install_apps_button), getApplicationContext());

        // it is ok if app starts install with wi-fi or a mobile device hotspot
        if (!mobileDataContinued && this.isNetworkConnected()) {
            this.showMobileDataDialog();
        } else {
            final AppsListFragment fragment = (AppsListFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment != null) {
                fragment.installSelected();
            }
        }
    }

    @Override
    public void onBackPressed() {
        final boolean exitOnBack = JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.exit_on_back", false);
        logger.debug("JioAppsListActivity", "onBackPressed mIsStartedfromDeepLink? " + this.startedFromDeepLink);
        logger.debug("JioAppsListActivity", "onBackPressed exitOnBack? " + exitOnBack);

        if (downloadExecutor == null) {
            super.onBackPressed();
        } else if (downloadExecutor.isShutdown() && downloadExecutor.isTerminated()) {
            super.onBackPressed();
        } else {
            // show dialog to ask for confirmation to quit
            this.showAppListExitDialog();
        }
    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected void loadData() {

    }

    /**
     * Packs arguments by position into a Message: the first becomes what, the second obj, the
     * third arg2 and the fourth arg1. Example: sendMessage(8, app) sets what 8 and obj app; no
     * arguments sends nothing. Integer arguments must be boxed Integers for the casts to succeed.
     * The message goes to this activity's own handler.
     */
    void sendMessage(Object... args) {
        if (args.length != 0) {
            Message message = Message.obtain();
            message.what = (Integer) args[0];
            if (args.length > 1) {
                message.obj = args[1];
            }
            if (args.length > 2) {
                message.arg2 = (Integer) args[2];
            }
            if (args.length > 3) {
                message.arg1 = (Integer) args[3];
            }
            try {
                this.messenger.send(message);
            } catch (RemoteException e) {
                logger.warn("JioAppsListActivity", "problem sending UI update message: " + e.toString());
            }
        }
    }

    //Handler for Deep link
    final void handleIntentForDeepLink() {
        logger.debug("JioAppsListActivity", "handleIntentForDeepLink: showPleaseWaitScreen(" + serviceBound + ")");

        if(serviceBound)
        {
            long now = System.currentTimeMillis();
            logger.warn("JioAppsListActivity", "handleIntentForDeepLink: turnOnPleaseWait [" + now + "]");
            turnOnPleaseWait(now);
        }else {
            long now = System.currentTimeMillis();
            logger.warn("JioAppsListActivity", "handleIntentForDeepLink: turnOffPleaseWait [" + now + "]");
            turnOffPleaseWait(now);

        }
        // just refresh the network info
        logger.debug("JioAppsListActivity", "handleIntentForDeepLink: mIsConnected=" + isConnectedNetwork + ", mIsOnBoxNetwork=" + onBox + ", mIsOnDeviceHotspot=" + onHotspot);

        this.refreshConnectionStatus();
        logger.debug("JioAppsListActivity", "handleIntentForDeepLink: after refresh .. mIsConnected=" + isConnectedNetwork + ", mIsOnBoxNetwork=" + onBox + ", mIsOnDeviceHotspot=" + onHotspot);

        if (isConnectedNetwork && !onHotspot) {
            String packageName = null;
            //Fetch the device installed apps
            HashMap<String, JioAppObject> installedDeviceApps = appMonitorService.getPendingOnlineActivationApps();
            if (installedDeviceApps != null && installedDeviceApps.size()>0) {
                if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                    // Get the package name of the application to be launched
                    packageName = getIntent().getData().getQueryParameter("pn");
                } else {
                    packageName = null;
                }
                JioAppObject installedApp = installedDeviceApps.get(packageName);
                if (installedApp != null)
                {
                    Bundle appArgs = new Bundle();
                    String appIconUrl = this.getIconUrl(installedApp);
                    logger.debug("JioAppsListActivity", "handleIntentForDeepLink: appIconPath for notification: " + installedApp.getLogoUrl());

                    appArgs.putInt("org.reliance.jio.APP_LIST_TYPE", this.appListType);
                    appArgs.putInt("org.reliance.jio.APP_ID", installedApp.getAppIdRaw());
                    appArgs.putBoolean("org.reliance.jio.APP_ACTIVATED", installedApp.isActivated());
                    appArgs.putString("org.reliance.jio.APP_NAME", installedApp.getAppName());
                    appArgs.putString("org.reliance.jio.APP_PACKAGE_NAME", installedApp.getPackageName());
                    appArgs.putString("org.reliance.jio.APP_ICON_PATH", appIconUrl);
                    // The offer id is added only when the app has an offer; getOfferFromServer
                    // treats its absence as no offer.
                    if (installedApp.getOffer() != null) {
                        appArgs.putInt("org.reliance.jio.OFFER_ID", installedApp.getOffer().getOfferId());
                    }
                    this.getOfferFromServer(appArgs);
                }else{
                    long now = System.currentTimeMillis();
                    logger.warn("JioAppsListActivity", "handleIntentForDeepLink: turnOffPleaseWait [" + now + "]");
                    turnOffPleaseWait(now);
                    logger.debug("JioAppsListActivity", "handleIntentForDeepLink: App is not installed " + packageName);
                    Toast.makeText(getApplicationContext(), "App is not installed on device", Toast.LENGTH_LONG).show();
                    Bundle bundle = new Bundle();
                    bundle.putInt("org.reliance.jio.APP_INSTALL_STATUS", 0);
                    this.showOfferDetails(bundle,null);
                }
            } else {
                logger.debug("JioAppsListActivity", "handleIntentForDeepLink: No app instaaled ");
                Toast.makeText(getApplicationContext(), "No app installed", Toast.LENGTH_LONG).show();
                goToStartScreen();
            }
        } else {
            logger.debug("JioAppsListActivity", "handleIntentForDeepLink: No internet connection ");
            Toast.makeText(getApplicationContext(), "No internet", Toast.LENGTH_LONG).show();
            goToStartScreen();
        }
    }

    /**
     * Needs an offer id, where the default -1 means none; the app id also defaults to -1. The
     * request runs through JioAppManager with an OfferUpdateCallback holding these args. Empty
     * args, or args without an offer id, only clear please-wait, the latter with a toast.
     */
    public void getOfferFromServer(final Bundle appArgs) {
        logger.info("JioAppsListActivity", "getOfferFromServer(" + appArgs + ") OFFERS");
        if (appArgs != null && !appArgs.isEmpty()) {
            final int offerId = appArgs.getInt("org.reliance.jio.OFFER_ID", -1);
            if (offerId != -1) {
                final int appId = appArgs.getInt("org.reliance.jio.APP_ID", -1);
                JioAppManager userManager = new JioAppManager();
                userManager.requestOfferCode(offerId, appId, new OfferUpdateCallback(this,appArgs));
            } else {
                long now = System.currentTimeMillis();
                logger.warn("JioAppsListActivity", "getOfferFromServer: turnOffPleaseWait [" + now + "]");
                turnOffPleaseWait(now);
                Toast.makeText(this, "THERE IS NO OFFER!", Toast.LENGTH_SHORT).show();
                logger.warn("JioAppsListActivity", "THERE IS NO OFFER!");
            }
        } else {
            long now = System.currentTimeMillis();
            logger.warn("JioAppsListActivity", "getOfferFromServer: turnOffPleaseWait [" + now + "]");
            turnOffPleaseWait(now);
        }
    }
    //compute SHA256 value of a file

    public String computeSha256(File file) {
        MessageDigest digest = createSha256Digest();
        DigestInputStream digestIS = null;
        String sha256 = null;
        try {
            digestIS = new DigestInputStream(new BufferedInputStream(new FileInputStream(file), 16384), digest);

            byte[] buffer = new byte[16384];
            int len = 0;
            // reading through the stream feeds the digest
            while((len = digestIS.read(buffer)) != -1)
            {
            }

            byte[] sha256bytes = digest.digest();
            sha256 = toHex(sha256bytes);

        } catch (FileNotFoundException exception) {
            exception.printStackTrace();
        } catch (IOException exception) {
            exception.printStackTrace();
        }finally {
            if(digestIS!=null){
                try {
                    digestIS.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return sha256;
    }

    /**
     * Returns null when the digest algorithm is unavailable.
     */
    private MessageDigest createSha256Digest() {
        MessageDigest sha256 = null;
        try {
            sha256 = MessageDigest.getInstance("SHA256");
        } catch (NoSuchAlgorithmException exception) {
            logger.warn("JioAppsListActivity", "problem getting SHA256 Digest: " + exception.toString());
        }
        return sha256;
    }

    /**
     * Each byte becomes two lowercase hex digits; masking with 0xFF turns negative bytes into 0 to
     * 255. Example: 0x0A gives 10, below 16, so "0" then "a" makes "0a"; (byte) -1 gives 255,
     * "ff". An empty array gives an empty string.
     */
    public String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int low = bytes[i] & 0xFF;
            if(low < 0x10)
            {
                sb.append("0");
            }
            sb.append(Integer.toHexString(low));
        }
        return sb.toString();
    }

    /**
     * Opens ConsumerOfferActivity with the args, plus the offer when one is given, copies this
     * intent's action, clears the task, fades between screens and finishes this activity. Null or
     * empty args do nothing.
     */
    void showOfferDetails(final Bundle appArgs, final JioOfferObject offer) {
        logger.info("JioAppsListActivity", "showOfferDetails(" + appArgs + "," + offer + ")");
        if (appArgs != null && !appArgs.isEmpty()) {
            Intent intent = new Intent(this, ConsumerOfferActivity.class);
            if (offer != null) {
                appArgs.putParcelable("org.reliance.jio.OFFER", offer);
            }
            intent.putExtras(appArgs);
            intent.setAction(getIntent().getAction());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            this.finish();
            logger.info("JioAppsListActivity", "showOfferDetails: APP ACTIVATE launched consumer offer activity");
        }
    }

    // Check if the mobile data network is connected
    protected boolean isNetworkConnected() {
        boolean isMobileDataConnected = false;
        // Checking the connectivity service
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {
            isMobileDataConnected = true;
        }
        return isMobileDataConnected;
    }
}
