/*
 * Runs as an Android service that follows apps from download through install to activation, and
 * reports each step to clients and to a logging backend. Each start command refreshes the network
 * flags, and on the open network a chain of daily notification alarms can begin; each alarm
 * re-enters onStartCommand. getPartnerAppsList rebuilds per-stage maps keyed by package name, and
 * handleConfirmedInstall later moves an installed app out of those maps, writes its new state
 * through the app manager, saves the list on a worker thread and activates it. Replies go to the
 * single clientMessenger, which each client call overwrites. User actions collect in the action
 * recorder and are posted to the server, or written to the bound transfer log service when on the
 * box network.
 */
package com.zenlerio.jio.switchapp.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.managers.JioAppManager;
import com.zenlerio.jio.jiocore.managers.PartnerActivationListener;
import com.zenlerio.jio.jiocore.managers.PartnerActivationManager;
import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.jiocore.objects.JioOfferObject;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.jiocore.utils.network.NetworkManager;
import com.zenlerio.jio.jiocore.utils.network.NetworkRequest;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.NetworkStatus;
import com.zenlerio.jio.switchapp.model.TransferLog;
import com.zenlerio.jio.switchapp.model.UserActionLogger;
import com.zenlerio.jio.switchapp.ui.ConsumerOfferActivity;
import com.zenlerio.jio.switchapp.ui.JioAppsListActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * This class implements a Service to manage app download/install/activation.
 * <p>
 * It tracks partner and transferred apps through download, install and
 * activation, posts the activation notification and sends user action logs.
 */
public class AppMonitorService extends Service implements PartnerActivationListener {

	static final Logger logger = Logger.getInstance();
	
	/**
	 * Collects install, activation, offer-view, notification-click and offline-activation records;
	 * postActionLogToServer drains them through collectActions and sends them as request bodies.
	 */
	final UserActionLogger actionRecorder = new UserActionLogger();

	/**
	 * Every app list read, file lookup and state write in this service goes through this manager,
	 * so list state lives there and not in the maps below.
	 */
	final JioAppManager appManager = new JioAppManager();

	private final NetworkManager requestQueue = NetworkManager.getInstance();

	/**
	 * Last network status that was applied; checkConnectionStatus compares each new reading
	 * against it, and it is null until the first change is applied.
	 */
	protected NetworkStatus networkStatus;
	
	private final ArrayList<Messenger> boundClients = new ArrayList<Messenger>();

	/**
	 * This and the four flags below are only written together in checkConnectionStatus, from the
	 * same NetworkStatus, so they always describe one reading.
	 */
	protected boolean onBoxNetwork;

	protected boolean onOpenNetwork;
	
	protected boolean connected;

	protected boolean onWifi;
	
	protected boolean onDeviceHotspot;

	/**
	 * Reply target for sendResponse. installApp, requestOffer and updateAppData overwrite it on
	 * every call, so replies reach only the most recent caller; while it is null, replies are
	 * dropped.
	 */
	Messenger clientMessenger;

	/**
	 * Partner apps whose download has not started, keyed by package name. Like the other maps here
	 * it is created lazily, so both null and empty mean none.
	 */
	private HashMap<String, JioAppObject> pendingDownloadApps;

	/**
	 * Partner apps being downloaded but not yet installed; handleConfirmedInstall removes an entry
	 * when the install is confirmed.
	 */
	private HashMap<String, JioAppObject> pendingPartnerInstallApps;

	/**
	 * Partner apps installed and awaiting activation; only an app found here gets state 7 written
	 * in handleConfirmedActivation.
	 */
	private HashMap<String, JioAppObject> pendingPartnerActivationApps;

	/**
	 * Apps handed out through getPendingOnlineActivationApps; entries are only removed by
	 * clearPartnerAppLists.
	 */
	private HashMap<String, JioAppObject> pendingOnlineActivationApps;
	
	private HashMap<String, JioAppObject> pendingBoxActivationApps;
	
	private HashMap<String, JioAppObject> queuedApps;

	/**
	 * Transferred apps still downloading; unlike the partner maps, clearPartnerAppLists never
	 * clears this map or the install map below.
	 */
	private HashMap<String, JioAppObject> pendingTransferDownloadApps;

	private HashMap<String, JioAppObject> pendingTransferInstallApps;

	/**
	 * Offline activation manager, created in onCreate, started on each start command and stopped
	 * in onDestroy; it receives network updates and calls back through the listener methods at the
	 * end.
	 */
	PartnerActivationManager serviceManager;

	/**
	 * Static caches of the last count read; -1 means the matching map has not been created yet.
	 */
	private static int pendingDownloadCount = -1;

	private static int pendingInstallCount = -1;

	/** set while the app is visible; suppresses the notification */
	private static boolean notificationVisible = false;

	/**
	 * Guards unregisterConnectionListener so that it only unregisters a receiver that was
	 * registered.
	 */
	private boolean connectionListenerRegistered;
	
	private boolean packageListenerRegistered = false;

	private boolean activationListenerRegistered = false;

	/**
	 * Local device taken once when the class loads, and added as the destination device in every
	 * box log entry.
	 */
	private static final JioPeerDevice destinationPeer = JioReplicationEngine.getLocalDevice();

	/**
	 * The receivers below hold this service so their callbacks can reach its package-private
	 * methods.
	 */
	private final BroadcastReceiver packageReceiver = new PackageInstallReceiver(this);

	private final BroadcastReceiver activationReceiver = new AppActivationReceiver(this);

	private final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	
	private BroadcastReceiver networkReceiver = new NetworkChangeReceiver(this);

	/** our link to the Transfer Log service */
	TransferLogService transferLogService;

	/**
	 * Checked before each use of transferLogService; unbindFromTransferLogService clears it before
	 * unbinding, so a second call does nothing.
	 */
	boolean transferLogBound = false;
	
	private ServiceConnection transferLogConnection = new TransferLogConnection(this);

	/**
	 * Binding is asynchronous, so transferLogService may not be ready for the first log calls.
	 * serviceManager must exist before onStartCommand runs checkConnectionStatus, which calls
	 * updateNetworkState on it.
	 */
	@Override
	public void onCreate() {
		logger.debug("AppMonitorService", "onCreate()");
		bindToTransferLogService();
		registerConnectionListener();
		this.serviceManager = new PartnerActivationManager(this);
	}
	
	/**
	 * Reads the active network, and only when the reading differs from the stored one does it
	 * update the flags, the app manager and the offline manager; repeated identical readings
	 * change nothing.
	 */
	final void checkConnectionStatus() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		NetworkStatus newNetwork = new NetworkStatus(info);
		logger.info("AppMonitorService", "checkConnectionStatus: network update: " + newNetwork);
		// With no connected active network, the SSID from the Wi-Fi manager is stored as the
		// network name, so the status still records which Wi-Fi network is joined.
		if (newNetwork.isNotConnected()) {
			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo connectionInfo = wm.getConnectionInfo();
			logger.debug(TAG, "JioBaseActivity.checkConnectionStatus: wifiInfo: " + connectionInfo);
			newNetwork.setActiveNetworkName(connectionInfo.getSSID());
		}
		logger.debug(TAG, "JioBaseActivity.checkConnectionStatus: network update: " + newNetwork + ", mCurrentNetworkStatus: "
				+ networkStatus);
		if (newNetwork.isDifferentFrom(networkStatus)) {
			// The flags are assigned before handleNetworkConnectionChange runs because that method
			// reads them.
			networkStatus = newNetwork;
			connected = newNetwork.isConnected();
			onBoxNetwork = newNetwork.isConnectedBox();
			onOpenNetwork = newNetwork.isConnectedMobile();
			onWifi = newNetwork.isConnectedWifi();
			onDeviceHotspot = newNetwork.isConnectedHotspot();
			handleNetworkConnectionChange();
			serviceManager.updateNetworkState(connected, onBoxNetwork, onOpenNetwork);
		}
	}

	/** log tag */
	private static final String TAG = "AppMonitorService";

	/**
	 * Handle any change in our connection to Jio Box or to Jio Open Network.
	 */
	private void handleNetworkConnectionChange() {
		// Only the open network triggers follow-up work: showing the first notification of a chain
		// and resending held action logs. Other networks only update the app manager.
		logger.debug(TAG, "handleNetworkConnectionChange connected? " + connected + ", on wifi? " + onWifi
				+ ", on box? " + onBoxNetwork + ", on device hotspot? " + onDeviceHotspot + ", on open network? " + onOpenNetwork);
		this.appManager.handleNetworkUpdate(onBoxNetwork, onOpenNetwork);
		if (onOpenNetwork) {
			ArrayList<JioAppObject> apps = getPartnerAppsList();
			boolean haveAppsList = apps != null && apps.size() != 0;
			logger.info(TAG, "there are" + (haveAppsList ? "" : " no") + " partner apps");
			// NOTIFICATION_SHOWN stops a second chain from starting on every network change;
			// onStartCommand and handleConfirmedInstall clear it to allow a new chain.
			boolean showingNotification = JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.NOTIFICATION_SHOWN", false);
			logger.info(TAG, "handleNetworkConnectionChange: was notification shown already? " + showingNotification);
			if (!showingNotification && haveAppsList) {
				// true resets the alarm count, so the new chain starts again at alarm 1.
				showNotification(true);
			}
			boolean resendOfflineActivationData = JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.RESEND_OFFLINE_ACTIVATION_DATA", false);
			if(resendOfflineActivationData) {
				postActionLogToServer();
			}
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the logging service if it is not running. The connection field is
	 * assigned when it is declared, so the else branch only logs.
	 */
	private void bindToTransferLogService() {
		logger.debug(TAG, "bindToTransferLogService: mLoggingConnection=" + transferLogConnection);

		if (transferLogConnection != null) {
			Intent bindIntent = new Intent(this, TransferLogService.class);
			bindService(bindIntent, transferLogConnection, BIND_AUTO_CREATE);
		} else {
			logger.debug(TAG, "bindToTransferLogService: mConnection is NULL - CANNOT BIND TO APP MONITOR SERVICE");
		}
		logger.debug(TAG, "bindToTransferLogService DONE");
	}

	void unbindFromTransferLogService() {
		logger.debug(TAG, "unbindFromTransferLogService: mLoggingConnection=" + transferLogConnection);
		if (this.transferLogBound) {
			this.transferLogBound = false;
			unbindService(transferLogConnection);
		}
		logger.debug(TAG, "unbindFromTransferLogService: DONE");
	}

	/**
	 * Runs on the first start and on every alarm delivery. Because the service returns
	 * START_STICKY, the system can restart it with a null intent, which is why the intent is
	 * checked before its action is read.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug(TAG, "onStartCommand(" + intent + "," + flags + "," + startId + ") ");
		// Must run before checkPreInstalledApps, which depends on onBoxNetwork being current.
		checkConnectionStatus();
		checkPreInstalledApps();
		ArrayList<JioAppObject> apps = getPartnerAppsList();
		boolean haveAppsList = apps != null && apps.size() != 0;
		logger.info(TAG, "there are" + (haveAppsList ? "" : " no") + " partner apps");
		// Both actions are ignored when no partner apps are listed.
		if (intent != null && haveAppsList) {
			String action = intent.getAction();
			logger.debug(TAG, "onStartCommand action: " + action);
			if (action != null && action.equals("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION")) {
				if (this.onOpenNetwork) {
					// false continues the existing chain, so the alarm count is not reset.
					showNotification(false);
				} else { // not on the open network: clear the "already shown" mark
					// Clearing the mark lets the next switch to the open network start a fresh
					// chain through handleNetworkConnectionChange.
					JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.NOTIFICATION_SHOWN");
				}
			}
			if (action != null && action.equals("com.zenlerio.jio.jioswitch.SEND_OFFLINE_ACTIVATION_DATA")) {
				handleServerRequest(intent);
			}
		}
		// Restarts the offline manager and sets this service as its listener again each time.
		refreshOfflineManager();
		return START_STICKY;
	}

	private final IBinder binder = new AppMonitorBinder(this);

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public void onDestroy() {
		unregisterConnectionListener();
		unregisterActivationListener();
		unregisterPackageManagerListener();
		unbindFromTransferLogService();
		this.serviceManager.stop();
		super.onDestroy();
		logger.info(TAG, "onDestroy");
	}

	/**
	 * Static, so the flag is shared by every instance; showActivationNotification reads it to
	 * decide whether to post.
	 */
	public static void markNotificationHidden() {
		notificationVisible = false;
	}

	public static void markNotificationVisible() {
		notificationVisible = true;
	}


	/**
	 * This method creates a background task to install the app described by
	 * the extras.
	 * 
	 * @param extras
	 * @param messenger
	 */
	public void installApp(Bundle extras, Messenger messenger) {
		// The package receiver is registered before the install starts, so the package-added
		// broadcast for the new app is not missed. It stays registered until onDestroy.
		logger.debug(TAG, "installApp in list type: " + extras.getInt("org.reliance.jio.APP_LIST_TYPE"));
		this.clientMessenger = messenger;
		registerPackageManagerListener();
		doAppInstall(extras);
		logger.debug(TAG, "installApp DONE");
	}

	/**
	 * This method retrieves an offer from the server and calls us back when it
	 * is available.
	 * 
	 * @param extras
	 * @param messenger
	 */
	public void requestOffer(Bundle extras, Messenger messenger) {
		// The activation listener is registered before the request is made, so an activation
		// broadcast that follows the offer is received.
		this.clientMessenger = messenger;
		registerActivationListener();
		getOfferFromServer(extras);
	}

	/**
	 * Save the app list of the given type to file.
	 */
	public void saveAppListToFile(final int listType) {
		// Each call starts its own thread, so two calls in a row, as in handleConfirmedInstall,
		// can save at the same time.
		logger.info(TAG, "saveAppListToFile(" + listType + ")");
		new Thread(new UpdateStatusRunnable(this, listType)).start();
	}

	/**
	 * Unlike the other client entry points, a null messenger here keeps the previous reply target.
	 */
	public void updateTransferredAppsFromFile(int itemIndex, Messenger messenger) {
		logger.debug(TAG, "updateTransferredAppsFromFile(" + itemIndex + "," + messenger + ")");
		if (messenger != null) {
			this.clientMessenger = messenger;
		}
		this.appManager.loadReceivedApps(new TransferredAppsCallback(this, itemIndex));
	}

	/**
	 * Get partner apps information from the Jio Box or from the server.
	 */
	public void updateAppData(Bundle extras, Messenger messenger, int requestCode) {
		// The box takes priority over the internet. With neither a box nor a connection, no
		// request is made and the client gets no reply.
		this.clientMessenger = messenger;
		logger.info(TAG, "updateAppData mIsOnBoxNetwork? " + this.onBoxNetwork + ", mIsOnOpenNetwork? " + this.onOpenNetwork);
		if (this.onBoxNetwork) {
			updateAppDataFromBox(extras, requestCode);
		} else if (this.connected) {
			updateAppDataFromServer(extras, requestCode);
		}
	}

	/**
	 * Get partner apps information from the Jio Box.
	 */
	void updateAppDataFromBox(Bundle extras, final int itemIndex) {
		// The box request uses the keys age and osrev, while the server request uses ageGroup and
		// version. With null extras an empty map is sent.
		logger.debug(TAG, "APP LIST updateAppDataFromBox()");
		HashMap<String, String> clientInfo = new HashMap<String, String>();
		if (extras != null) {
			clientInfo.put("brand", extras.getString("com.zenlerio.jio.jioswitch.manufacturer"));
			clientInfo.put("gender", extras.getString("com.zenlerio.jio.jioswitch.gender"));
			clientInfo.put("age", extras.getString("com.zenlerio.jio.jioswitch.age_group"));
			clientInfo.put("osrev", String.valueOf(Build.VERSION.SDK_INT));
		}
		this.appManager.refreshAppsFromBox(clientInfo, new AppDataCallback(this, itemIndex));
		logger.debug(TAG, "APP LIST updateAppDataFromBox() requested updates");
	}

	/**
	 * Adds a fixed storeId of -1 and the vId from a new TransferLog. With null extras an empty map
	 * is sent, also without the vId.
	 */
	void updateAppDataFromServer(Bundle extras, int itemIndex) {
		logger.debug(TAG, "updateAppDataFromServer requestCode=" + itemIndex);
		HashMap<String, String> clientInfo = new HashMap<String, String>();
		if (extras != null) {
			TransferLog tr = new TransferLog();
			String vid = tr.getVId();
			clientInfo.put("brand", extras.getString("com.zenlerio.jio.jioswitch.manufacturer"));
			clientInfo.put("gender", extras.getString("com.zenlerio.jio.jioswitch.gender"));
			clientInfo.put("ageGroup", extras.getString("com.zenlerio.jio.jioswitch.age_group"));
			clientInfo.put("version", String.valueOf(Build.VERSION.SDK_INT));
			clientInfo.put("storeId", "-1");
			clientInfo.put("vId", vid);

		}
		this.appManager.refreshAppsFromServer(clientInfo, new AppDataCallback(this, itemIndex));
		logger.debug(TAG, "updateAppDataFromServer request queued");
	}


	/**
	 * Update the local list of Transferred apps
	 * 
	 * @return List of apps that were transferable
	 */
	public ArrayList<JioAppObject> getTransferredAppList() {
		// Only apps that are downloading, not installed and not unavailable are added to the
		// transfer pending-download map. That map is never cleared here, so entries remain until
		// recordInstallerActivation moves them.
		logger.debug(TAG, "APP LIST getTransferredAppList");
		ArrayList<JioAppObject> apps = this.appManager.getTransferredApps();
		if (apps == null) {
			logger.debug(TAG, "APP LIST there are no transferred apps available");
			apps = null;
		} else {
			logger.debug(TAG, "APP LIST getTransferredAppList there are " + apps.size() + " apps");
			// get which apps are still to be installed
			for (JioAppObject app : apps) {
				if (app.isDownloading() && !app.isInstalled() && ! app.isUnavailable()) {
					addTransferAppPendingDownload(app);
				}
			}
			logger.debug(TAG, "getTransferredAppList we have " + apps.size() + " transferred apps in total");
		}
		return apps;
	}

	/**
	 * Download and queue install any required pre-installed apps.
	 */
	private void checkPreInstalledApps() {
		// Fetches at most once per install of the app, because getPartnerAppsList sets the done
		// preference as soon as it sees a non-empty list, and only while on the box network.
		boolean alreadyDone = JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.PREINSTALLED_APPS_DONE", false);
		logger.debug(TAG, "checkPreInstalledApps() preInstalledAppsDone? " + alreadyDone + ", mIsOnBoxNetwork="
				+ this.onBoxNetwork);
		if (! alreadyDone && this.onBoxNetwork) {
			this.appManager.fetchPartnerApps(new PreInstalledAppsCallback(this));
		}
	}

	/**
	 * Update the local list of Partner apps.
	 */
	public ArrayList<JioAppObject> getPartnerAppsList() {
		// Rebuilds every partner stage map from the current list on each call, and has side
		// effects: preferences, a code 6 reply, and possibly an activation. It filters on
		// connected, not only on the box flag.
		logger.debug(TAG, "getPartnerAppsList: mIsOnBoxNetwork=" + this.connected);
		ArrayList<JioAppObject> apps = this.appManager.getFilteredPartnerApps(this.connected);
		// An empty list is turned into null, so callers test for null and never for empty.
		if (apps == null || apps.size() == 0) {
			logger.debug(TAG, "getPartnerAppsList: there are no partner apps available");
			JioSwitchApplication.removePreference("APPS_UPDATED");
			apps = null;
		} else {
			logger.debug(TAG, "getPartnerAppsList: there are " + apps.size() + " apps available");
			// get which apps are still to be installed
			clearPartnerAppLists();
			for (JioAppObject app : apps) {
				// The first matching test decides the map. An app that is downloading, installed
				// and has no update goes into both the partner and online activation maps; one
				// with an update goes only into the online map.
				if (! app.isDownloading()) { // app download has not started
					addPartnerAppPendingDownload(app);
				} else if (! app.isInstalled() && ! app.isUnavailable()) { // not yet installed
					addPartnerAppPendingInstall(app);
				} else if (! app.isUpdateAvailable()) {
					addPartnerAppPendingActivation(app);
					addOnlineAppPendingActivation(app);
				} else if(app.isUpdateAvailable()) {
					addOnlineAppPendingActivation(app);
				} else if( app.getState() == 9){
					addBoxAppPendingActivation(app);
				}
				else if( app.getState() == 2){
					addQueuedApp(app);
				} else {
					logger.info(TAG, "getPartnerAppsList: what to do with this app? " + app);
				}
				// whatever the state, apps in offline state 10 go to the activation manager
				if (app.getOfflineState() == 10) {
					this.serviceManager.addApp(app);
				}
			}
			logger.debug(TAG, "getPartnerAppsList: we have " + getPendingDownloadCount() + " app pending download: "
					+ this.pendingDownloadApps);
			logger.debug(TAG, "getPartnerAppsList: we have " + getPendingInstallCount() + " app pending install: "
					+ this.pendingPartnerInstallApps);
			logger.debug(TAG, "getPartnerAppsList: we have " + getPendingActivationCount() + " app pending activation: "
					+ this.pendingPartnerActivationApps);
			logger.debug(TAG, "getPartnerAppsList: we have " + apps.size() + " apps in total");
			if(queuedApps != null){
				logger.info("queued getPartnerAppsList", this.queuedApps.toString());
			}else{
				logger.info("queued getPartnerAppsList ", "null");
			}

			// The one fixed package key is activated on every rebuild. activateApp then removes it
			// from the pending map and writes state 7, so on the next rebuild it is classified
			// again from its new state.
			if (getPendingActivationCount() > 0) {
				if (this.pendingPartnerActivationApps.containsKey("com.madme.sdkclient")) {
					JioAppObject app = this.pendingPartnerActivationApps.get("com.madme.sdkclient");
					activateApp(app);
				}
			}
			// Written whenever a non-empty list is seen, which stops checkPreInstalledApps from
			// downloading the pre-installed apps again.
			JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.PREINSTALLED_APPS_DONE", true);
			// isAppWithOfferInstalled also saves the reminder preference, so the code 6 reply and
			// the preference always agree.
			sendResponse(6, isAppWithOfferInstalled(apps));
		}
		return apps;
	}

	/**
	 * Check that the downloaded file of the app exists and has the size
	 * declared in the app list.
	 */
	public boolean isAppValid(JioAppObject app) {
		// Valid only when the file exists and its length matches the declared size exactly; for
		// example, 1,048,576 bytes on disk against 1,048,577 declared gives false.
		File file = this.appManager.findExistingFile(app);
		boolean ready = file != null && file.exists() && file.length() == app.getFileSize();
		if (!ready) {
			logger.info(TAG, "isAppValid: PROBLEM file: " + file + ", size on disk:" + (file == null ? "-" : file.length())
					+ " bytes, declared in app list to be " + app.getFileSize() + " bytes");
		}
		return ready;
	}

	/**
	 * Records the state the client gave the app in the service's app lists.
	 */
	public void updateApp(JioAppObject app) {
		// Only the state is passed on; other changes the client made to the object are not saved
		// here.
		this.appManager.updateAppState(app.getPackageName(), app.getState());
	}

	/**
	 * findExistingFile returns whatever download is present, while resolveAppFile below gives the
	 * install location; removeApkFile deletes only when the two are the same file.
	 */
	public File getAppFile(JioAppObject app) {
		return this.appManager.findExistingFile(app);
	}

	public void clearAppDownload(JioAppObject app) {
		this.appManager.clearAppDownload(app);
	}

	public String getAppFilePath(JioAppObject app) {
		return this.appManager.selectAppSource(app);
	}

	public File getAppInstallFile(JioAppObject app) {
		return this.appManager.resolveAppFile(app);

	}

	/**
	 * Cancel notifications.
	 */
	public void cancelNotifications() {
		// Cancelling by id removes only the notification this service posts, not others from the
		// app.
		NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Id 2 is the id postNotification uses for the activation notification.
		notifyMgr.cancel(2);
		logger.debug(TAG, "cancelNotifications: DONE");
	}

	/**
	 * Start background install of requested app.
	 * 
	 * @param extras
	 */
	protected void doAppInstall(Bundle extras) {
		logger.debug(TAG, "doAppInstall: APP INSTALL");
		// With null or empty extras nothing starts and no reply is sent.
		if (extras != null && !extras.isEmpty()) {
			new Thread(new AppInstallTask(this, extras)).start();
			logger.debug(TAG, "doAppInstall: APP INSTALL app installer started");
		}
	}

	/**
	 * Get offer details from the server.
	 * 
	 * @param extras
	 */
	private void getOfferFromServer(final Bundle extras) {
		logger.debug(TAG, "getOfferFromServer(" + extras + ") OFFERS");
		// -1 is the missing-value default for both ids. Every path that makes no request still
		// replies with code 10 false, so the client always gets a code 10 reply.
		if (extras != null && !extras.isEmpty()) {
			int offerId = extras.getInt("org.reliance.jio.OFFER_ID", -1);
			if (offerId != -1) {
				int appId = extras.getInt("org.reliance.jio.APP_ID", -1);
				this.appManager.requestOfferCode(offerId, appId, new OfferFetchCallback(this, extras));
			} else { // trigger completion
				logger.info(TAG, "THERE IS NO OFFER!");
				sendResponse(10, false);
			}
		} else {
			logger.debug(TAG, "getOfferFromServer: OFFERS showPleaseWait(false)");
			sendResponse(10, false);
		}
	}

	/**
	 * Display the offer details.
	 * 
	 * @param extras
	 * @param offer
	 */
	void showOfferDetails(final Bundle extras, final JioOfferObject offer) {
		logger.debug(TAG, "showOfferDetails(" + extras + "," + offer + ")");
		// The view is recorded only when an offer arrived; without one, the activity still opens
		// with the original extras.
		if (extras != null && !extras.isEmpty()) {
			// return to offer details
			Intent offerIntent = new Intent(this, ConsumerOfferActivity.class);
			if (offer != null) {
				extras.putParcelable("org.reliance.jio.OFFER", offer);
				int offerId = extras.getInt("org.reliance.jio.OFFER_ID", -1);
				int appId = extras.getInt("org.reliance.jio.APP_ID", -1);
				recordOfferView(appId, offerId);
			}
			offerIntent.putExtras(extras);
			offerIntent.setFlags(805568512);
			startActivity(offerIntent);
			// Code 10 false is sent here even after the activity launched, the same reply as on
			// the failure paths.
			sendResponse(10, false);
			logger.debug(TAG, "showOfferDetails: APP ACTIVATE launched consumer offer activity");
		} else { // trigger completion
			sendResponse(10, false);
		}
	}

	/**
	 * Send the specified success/failure response to the requesting client.
	 * 
	 * @param success
	 */
	void sendResponse(int request, boolean success) {
		// arg1 carries the result as 1 or 0. A RemoteException, for example from a client process
		// that has died, is logged and the reply is lost.
		logger.info(TAG, "sendResponse(" + request + "," + success + ") to " + this.clientMessenger);
		if (this.clientMessenger != null) {
			Message msg;
			try {
				msg = Message.obtain(null, request);
				msg.arg1 = success ? 1 : 0;
				this.clientMessenger.send(msg);
			} catch (RemoteException e) {
				logger.info(TAG, "sendResponse(" + request + ","+success+") to " + this.clientMessenger + " PROBLEM: " + e.toString());
			}
		}
	}

	/**
	 * Sends the specified message to all bound clients.
	 * 
	 * @param request
	 * @param extras
	 */
	void notifyBoundObjects(final int request, final Bundle extras) {
		// Does nothing when no clients are bound. arg1 comes from APP_INDEX, which is 0 when the
		// key is absent.
		logger.debug(TAG, "notifyBoundObjects(" + request + "," + extras + ") there are " + this.boundClients.size()
				+ " bound clients");
		if (this.boundClients.size() != 0) {
			Message message = Message.obtain();
			message.what = request;
			if (extras != null) {
				message.arg1 = extras.getInt("org.reliance.jio.APP_INDEX");
				message.setData(extras);
			}
			for (Messenger client : this.boundClients) {
				try {
					// A Message can only be sent once, so each client gets its own copy from
					// Message.obtain(message).
					client.send(Message.obtain(message));
				} catch (Exception e) {
					logger.info(TAG, "notifyBoundObjects() problem sending message to " + client + ": " + e.toString());
				}
			}
			logger.debug(TAG, "notifyBoundObjects() all clients notified");
		}
	}

	/**
	 * Start the installer for the downloaded application.
	 * 
	 * @param extras
	 */
	boolean installFromUri(final Bundle extras) {
		// Returns false only when the extras have no URI; true means the installer activity was
		// started, not that the install succeeded.
		Uri appUri = extras.getParcelable("org.reliance.jio.APP_URI");
		boolean launched;
		if (appUri == null) {
			launched = false;
		} else {
			Intent installIntent = new Intent();
			installIntent.setFlags(402915328);
			installIntent.setAction(Intent.ACTION_VIEW);
			String scheme = appUri.getScheme();
			// A file URI gets the APK MIME type so the package installer handles it; other URIs
			// are passed with their data only.
			if (scheme != null && scheme.equals("file")) {
				installIntent.setDataAndType(appUri, "application/vnd.android.package-archive");
			} else {
				installIntent.setData(appUri);
			}

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(JioAppsListActivity.class);
			stackBuilder.addNextIntent(installIntent);

			startActivity(installIntent);
			String appPackageName = extras.getString("org.reliance.jio.APP_PACKAGE_NAME");
			logger.debug(TAG, "APP INSTALL install appPackageName=" + appPackageName);
			launched = true;
		}
		return launched;
	}

	/**
	 * Clear the partner app data. Downloads, installs, and activations are
	 * cleared and removed from the Offline Activation Manager.
	 */
	void clearPartnerAppLists() {
		// Transfer maps are left alone, so a rebuild of the partner list never drops transferred
		// apps.
		if (this.pendingDownloadApps != null) {
			this.pendingDownloadApps.clear();
		}
		if (this.pendingPartnerInstallApps != null) {
			this.pendingPartnerInstallApps.clear();
		}
		if (this.pendingPartnerActivationApps != null) {
			this.pendingPartnerActivationApps.clear();
		}
		if (this.pendingOnlineActivationApps != null) {
			this.pendingOnlineActivationApps.clear();
		}
		if (this.pendingBoxActivationApps != null) {
			this.pendingBoxActivationApps.clear();
		}
		if(this.queuedApps != null){
			this.queuedApps.clear();
		}
		this.serviceManager.clearApps();
	}

	private synchronized int getPendingDownloadCount() {
		// Returns -1 when the map was never created and 0 when it was created and then cleared.
		pendingDownloadCount = pendingDownloadApps == null ? -1 : pendingDownloadApps.size();
		return pendingDownloadCount;
	}

	/**
	 * put keys by package name, so adding the same app twice keeps one entry, the latest object.
	 */
	synchronized void addPartnerAppPendingDownload(JioAppObject app) {
		if (this.pendingDownloadApps == null) {
			this.pendingDownloadApps = new HashMap<String, JioAppObject>();
		}
		this.pendingDownloadApps.put(app.getPackageName(), app);
	}

	synchronized void addTransferAppPendingDownload(JioAppObject app) {
		if (this.pendingTransferDownloadApps == null) {
			this.pendingTransferDownloadApps = new HashMap<String, JioAppObject>();
		}
		this.pendingTransferDownloadApps.put(app.getPackageName(), app);
	}

	private synchronized int getPendingInstallCount() {
		pendingInstallCount = pendingPartnerInstallApps == null ? -1 : pendingPartnerInstallApps.size();
		return pendingInstallCount;
	}

	private synchronized boolean isPartnerAppPendingInstall(String packageName) {
		// A null map counts as not pending, so callers need no null check.
		return pendingPartnerInstallApps == null ? false : pendingPartnerInstallApps.containsKey(packageName);
	}


	private synchronized boolean isTransferAppPendingInstall(String packageName) {
		return pendingTransferInstallApps == null ? false : pendingTransferInstallApps.containsKey(packageName);
	}

	synchronized void addPartnerAppPendingInstall(JioAppObject app) {
		if (this.pendingPartnerInstallApps == null) {
			this.pendingPartnerInstallApps = new HashMap<String, JioAppObject>();
		}
		this.pendingPartnerInstallApps.put(app.getPackageName(), app);
		logger.debug(TAG,
				"addPartnerAppPendingInstall: " + app.getPackageName() + " added? "
						+ (pendingPartnerInstallApps.get(app.getPackageName()) != null));
	}

	private synchronized void addTransferAppPendingInstall(JioAppObject app) {
		if (this.pendingTransferInstallApps == null) {
			this.pendingTransferInstallApps = new HashMap<String, JioAppObject>();
		}
		this.pendingTransferInstallApps.put(app.getPackageName(), app);
		logger.debug(TAG,
				"addTransferAppPendingInstall: " + app.getPackageName() + " added? "
						+ (pendingTransferInstallApps.get(app.getPackageName()) != null));
	}

	private synchronized JioAppObject removePartnerAppPendingInstall(String packageName) {
		return pendingPartnerInstallApps == null ? null : pendingPartnerInstallApps.remove(packageName);
	}

	private synchronized JioAppObject removeTransferAppPendingInstall(String packageName) {
		return pendingTransferInstallApps == null ? null : pendingTransferInstallApps.remove(packageName);
	}

	private synchronized int getPendingActivationCount() {
		// Unlike the download and install counts, a missing map counts as 0 here, so the > 0 test
		// in getPartnerAppsList works.
		int count = this.pendingPartnerActivationApps == null ? 0 : this.pendingPartnerActivationApps.size();
		return count;
	}

	synchronized void addPartnerAppPendingActivation(JioAppObject app) {
		logger.debug(TAG, "addPartnerAppPendingActivation " + app.getPackageName());
		if (this.pendingPartnerActivationApps == null) {
			this.pendingPartnerActivationApps = new HashMap<String, JioAppObject>();
		}
		this.pendingPartnerActivationApps.put(app.getPackageName(), app);
	}

	synchronized void addOnlineAppPendingActivation(JioAppObject app) {
		logger.debug(TAG, "addPartnerAppPendingActivation " + app.getPackageName());
		if (this.pendingOnlineActivationApps == null) {
			this.pendingOnlineActivationApps = new HashMap<String, JioAppObject>();
		}
		this.pendingOnlineActivationApps.put(app.getPackageName(), app);
	}
	
	synchronized void addBoxAppPendingActivation(JioAppObject app) {
		logger.debug(TAG, "addPartnerAppPendingActivation " + app.getPackageName());
		if (this.pendingBoxActivationApps == null) {
			this.pendingBoxActivationApps = new HashMap<String, JioAppObject>();
		}
		this.pendingBoxActivationApps.put(app.getPackageName(), app);
	}

	synchronized void addQueuedApp(JioAppObject app) {
		logger.debug(TAG, "addPartnerAppPendingActivation " + app.getPackageName());
		if (this.queuedApps == null) {
			this.queuedApps = new HashMap<String, JioAppObject>();
		}
		Log.e("queued ",app.getAppName());
		this.queuedApps.put(app.getPackageName(), app);
	}

	private synchronized JioAppObject removePartnerAppPendingActivation(String packageName) {
		return pendingPartnerActivationApps == null ? null : pendingPartnerActivationApps.remove(packageName);
	}

	/**
	 * Determine if the user has installed an app for which an offer is
	 * available, and save the result as the online reminder preference.
	 * 
	 * @param list
	 * @return true if an app with and offer has been installed
	 */
	private synchronized boolean isAppWithOfferInstalled(final ArrayList<JioAppObject> list) {
		// Stops at the first installed app that has an offer. A null list writes false to the
		// reminder preference.
		logger.debug(TAG, "isAppWithOfferInstalled");
		boolean activatable = false;
		if (list != null) {
			for (JioAppObject app : list) {
				if (app.isInstalled() && app.hasOffer()) {
					activatable = true;
					break;
				}
			}
		}
		JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.show_online_reminder", activatable);
		logger.debug(TAG, "isAppWithOfferInstalled? " + activatable);
		return activatable;
	}

	/**
	 * Shows the activation notification and schedules the next alarm.
	 * 
	 * @param start
	 *            true if this is the start of the notification chain
	 */
	private synchronized void showNotification(boolean start) {
		// Removing the count lets scheduleNotificationAlarm read its default of 0, so the chain
		// restarts at alarm 1.
		if (start) {
			JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_COUNT");
		}

        showActivationNotification();

		// The mark is set even when the app is visible and no notification is posted, because only
		// the alarm was scheduled.
		JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.NOTIFICATION_SHOWN", true);
	}

	/**
	 * Determine which app has been installed. Record the app's packageName on
	 * the pending install list. Promote an entry from the pending download
	 * list.
	 * 
	 * @param extras
	 */
	void recordInstallerActivation(Bundle extras) {
		// List type 2 means partner apps; any other value is treated as transferred. An app moves
		// from pending download to pending install only if it is not already pending install and
		// is in the download map; otherwise nothing changes.
		String appPackageName = extras.getString("org.reliance.jio.APP_PACKAGE_NAME");
		int listType = extras.getInt("org.reliance.jio.APP_LIST_TYPE");
		logger.debug(TAG, "APP INSTALL recordInstallerActivation() appPackageName=" + appPackageName + ", list type: "+listType);
		if (listType == 2) {
			if (! isPartnerAppPendingInstall(appPackageName)) {
				if (this.pendingDownloadApps != null && this.pendingDownloadApps.containsKey(appPackageName)) {
					JioAppObject appObj = this.pendingDownloadApps.remove(appPackageName);
					logger.debug(TAG, "PARTNER APP INSTALL recordInstallerActivation() from pending downloads app=" + appObj);
					addPartnerAppPendingInstall(appObj);
				}
			}
		} else {
			boolean isPendingTransferAppInstall = isTransferAppPendingInstall(appPackageName);
			if (! isPendingTransferAppInstall) {
				if (this.pendingTransferDownloadApps != null && this.pendingTransferDownloadApps.containsKey(appPackageName)) {
					JioAppObject appObj = this.pendingTransferDownloadApps.remove(appPackageName);
					logger.debug(TAG, "PARTNER APP INSTALL recordInstallerActivation() from pending downloads app=" + appObj);
					addTransferAppPendingInstall(appObj);
				}
			}
			logger.debug(TAG, "TRANSFER APP INSTALL recordInstallerActivation() app should be pending install? "+isPendingTransferAppInstall);
		}
	}

	/**
	 * Mark a confirmed install.
	 * <p>
	 * Determine from which list the app was previously installed, move the
	 * record appropriately, and update app details file.
	 * <p>
	 * Activate partner apps.
	 * 
	 * @param packageName
	 */
	void handleConfirmedInstall(String packageName) {
		// Package broadcasts carry data such as package:com.example.app, so everything after the
		// first colon is kept. Without a colon, indexOf gives -1 and the whole string is kept.
		if (packageName != null) {
			packageName = packageName.substring(packageName.indexOf(':') + 1);
			logger.debug(TAG, "handleConfirmedInstall() were we expecting \"" + packageName + "\"?");
			// The transfer map is checked first, so a package in both maps is treated as
			// transferred and its partner entry stays.
			JioAppObject app = removeTransferAppPendingInstall(packageName);
			logger.debug(TAG,
					"handleConfirmedInstall() \"" + packageName + "\" was" + (app == null ? " not " : " ")
							+ "in transfer app list");
			int listType;
			if (app == null) {
				app = removePartnerAppPendingInstall(packageName);
				logger.debug(TAG,
						"handleConfirmedInstall() \"" + packageName + "\" was" + (app == null ? " not " : " ")
								+ "in partner app list");
				// Transfer apps are looked up first; listType 1 means transferred, 2 means
				// partner, matching the list types passed to saveAppListToFile.
				listType = 2;
			} else {
				listType = 1;
			}

			// A package in neither map, for example an app the user installed some other way, gets
			// no state change, no reply and no file removal.
			if (app != null) {
				String appName = app.getPackageName();
				updateAppState(appName, 6, listType);
				// The partner list is saved for both types; a transferred app also saves list 1
				// and replies with code 1.
				saveAppListToFile(2);
				if (listType == 1) {
					logger.debug(TAG, "handleConfirmedInstall() have installed a Transferred app: " + appName);
					saveAppListToFile(1);
					sendResponse(1, true);
				} else {
					// Auto-active apps are launched right away, with their install and activation
					// recorded against the offline manager's network state.
					if (JioSwitchApplication.isAutoActiveApp(packageName)) {
						Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
						launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(launchIntent);
						this.actionRecorder.recordInstall(app.getAppIdRaw(), this.serviceManager.getNetworkState());
						this.serviceManager.recordActivation(packageName);
					}
					// Offline state 10 is the state that makes getPartnerAppsList hand the app to
					// the offline manager on later rebuilds.
					updateAppOfflineActivationState(appName, 10);
					boolean notificationRequired = app.hasOffer();
					logger.debug(TAG, "handleConfirmedInstall() is a Partner app notification required? " + (notificationRequired ? "YES"
							: "NO"));
					if (notificationRequired) {
						JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.show_online_reminder", true);
						sendResponse(6, true);
					}
					// Clearing the mark lets the next switch to the open network start a new
					// notification chain.
					JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.NOTIFICATION_SHOWN");
					// The app must be in the pending activation map before activateApp runs,
					// because handleConfirmedActivation removes it from there and only then sets
					// state 7 and saves the list.
					addPartnerAppPendingActivation(app);
					this.serviceManager.addApp(app);
					refreshOfflineManager();
					activateApp(app);
					// Added after activateApp, so the app stays listed for online activation even
					// when activateApp already confirmed it.
					addOnlineAppPendingActivation(app);
					recordInstall(app);
				}
				// Runs for both list types once the app is known to be installed.
				removeApkFile(app);
			}
		}
	}

	/**
	 * Activate the specified app.
	 * <p>
	 * If madme, activate the madme service.
	 * 
	 * @param app
	 */
	private void activateApp(JioAppObject app) {
		// Only packages with the checked prefix are activated here: a wake-up broadcast, then the
		// activation is confirmed right away with offer id -1 when there is no offer. Any other
		// package is left pending.
		if (app != null) {
			String packageName = app.getPackageName();
			logger.debug(TAG, "activateApp: packageName=" + packageName);
			if (packageName.startsWith("com.madme.")) {
				sendMadmeWakeUp();
				JioOfferObject offer = app.getOffer();
				int offerId = offer != null ? offer.getOfferId() : -1;
				handleConfirmedActivation(app.getAppIdRaw(), offerId, packageName);
			}
		}
	}

	public void sendMadmeWakeUp() {
		// Only preferences that are set are added; with none set, the extras are empty and
		// broadcastAction sends the intent without them.
		Bundle extras = new Bundle();
		String age = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.age_group", null);
		if (age != null) {
			extras.putString("age", age);
		}
		String gender = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.gender", null);
		if (gender != null) {
			extras.putString("gender", gender);
		}
		String store = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.store_id", null);
		if (store != null) {
			extras.putString("store", store);
		}
		broadcastAction("com.madme.WAKE_UP", extras);
	}

	/**
	 * A simple function to send a message to the MadMe application to cause it
	 * to register.
	 * 
	 * @param action
	 *            The action to perform
	 * @param extras
	 *            Extra values to post with the "action"
	 */
	@SuppressLint("InlinedApi")
	private void broadcastAction(String action, Bundle extras) {
		Intent intent = new Intent();
		intent.setAction(action);
		// From API 12, implicit broadcasts skip stopped packages unless this flag is set, so it
		// lets an app that has never run still receive the wake-up.
		if (Build.VERSION.SDK_INT >= 12) {
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		if (extras != null && !extras.isEmpty()) {
			intent.putExtras(extras);
		}
		logger.debug(TAG, "broadcastAction: " + action + " with extras " + extras);
		// Broadcast the intent
		sendBroadcast(intent);
		logger.debug(TAG, "broadcastAction: started app?");
	}

	/**
	 * Delete the downloaded file of the app.
	 * 
	 * @param app
	 */
	private void removeApkFile(final JioAppObject app) {
		logger.info(TAG, "removeApkFile");
		boolean deleted;
		// Deletes only when the existing file is the resolved install file; a file found elsewhere
		// is kept. The delete result is only logged.
		File localFile = this.appManager.findExistingFile(app);
		if (localFile != null && localFile.equals(this.appManager.resolveAppFile(app))) {
			deleted = localFile.delete();
			logger.info(TAG, "removeApkFile() " + localFile.getAbsolutePath() + " was " + (deleted ? "" : "not ")
					+ "deleted.");
		}
	}

	/**
	 * Set the application state.
	 * 
	 * @param packageName
	 * @param state
	 * @param listType
	 */
	private void updateAppState(final String packageName, final int state, final int listType) {
		// The list type is not used; the state is written by package name alone.
		logger.debug(TAG, "updateAppState(" + packageName + "," + state + ")");
		this.appManager.updateAppState(packageName, state);
	}

	/**
	 * Update the application offline activation state. Only used for partner
	 * apps.
	 * 
	 * @param packageName
	 * @param state
	 */
	private void updateAppOfflineActivationState(final String packageName, final int state) {
		logger.debug(TAG, "updateAppOfflineActivationState(" + packageName + "," + state + ")");
		this.appManager.updatePartnerAppState(packageName, state);
	}

	/**
	 * Mark a confirmed activation.
	 * <p>
	 * Update the app details file.
	 * 
	 * @param appId
	 * @param offerId
	 */
	void handleConfirmedActivation(final int appId, final int offerId, final String appName) {
		if (appName != null) {
			// appName holds a package name here. The activation is recorded even if the app was
			// not pending; only a pending app gets state 7, a saved list and a code 1 reply.
			JioAppObject app = removePartnerAppPendingActivation(appName);
			logger.debug(TAG, "handleConfirmedActivation() " + appName + " was" + (app == null ? " not " : " ")
					+ "in partner app list");
			if (app != null) {
				updateAppState(appName, 7, 2);
				saveAppListToFile(2);
				sendResponse(1, true);
			}
			recordActivation(appId, offerId);
		}
	}

	/**
	 * Alert the user that apps are ready for install.
	 * <p>
	 * Schedule an alarm 24 hours hence. Post a notification to notification
	 * centre if the app is not visible.
	 */
	private void showActivationNotification() {
		// The alarm is scheduled even when the app is visible, so the daily chain keeps going and
		// only this notification is skipped.
		logger.debug(TAG, "showActivationNotification()");
		scheduleNotificationAlarm();
		if (!notificationVisible) {
			Intent intent = createAppsListIntent();
			startAppsListActivity(intent);
			Notification emailNote = createNotification(intent);
			postNotification(emailNote);
		} else {
			logger.debug(TAG, "NOTIFICATION app is visible - not showing notification");
		}
	}

	/**
	 * Create the intent to launch the Partner Apps list activity.
	 * 
	 * @return the apps list intent
	 */
	private Intent createAppsListIntent() {
		logger.debug(TAG, "createAppsListIntent");
		Intent intent = new Intent(this, JioAppsListActivity.class);
		// The extra lets the list activity tell that it was opened from the notification.
		intent.putExtra("com.zenlerio.jio.jioswitch.start_from_notification", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	/**
	 * Create the installed apps notification.
	 * 
	 * @param intent
	 * @return the notification
	 */
	private Notification createNotification(Intent intent) {
		logger.info(TAG, "createNotification");
		// Request code 2 with FLAG_ONE_SHOT gives a pending intent that fires once; the layout
		// shows the current time in short format.
		PendingIntent notificationIntent = PendingIntent.getActivity(this, 2, intent,
				PendingIntent.FLAG_ONE_SHOT);
		DateFormat df = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
		Date time = Calendar.getInstance().getTime();
		String timeText = df.format(time);
		RemoteViews expView = new RemoteViews(getPackageName(), R.layout.notification);
		expView.setImageViewResource(R.id.notificationIcon, R.drawable.ic_launcher);
		expView.setTextViewText(R.id.notificationTime, timeText);
		expView.setTextViewText(R.id.notificationTitle, getString(R.string.offer_notification_title));
		expView.setTextViewText(R.id.notificationSubTitle, getString(R.string.offer_notification_text));
		Notification emailNote = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_notification_icon)
				.setContent(expView)
				.setGroup("switchNwalk")
				.setAutoCancel(true)
				.setOngoing(false)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(notificationIntent).build();
		return emailNote;
	}

	/**
	 * Post the specified notification.
	 * 
	 * @param note
	 */
	private void postNotification(Notification note) {
		NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		logger.debug(TAG, "NOTIFICATION postNotification() notifyMgr=" + notifyMgr);
		if (notifyMgr != null) {
			// Id 2 is reused, so a new notification replaces the previous one instead of stacking.
			notifyMgr.notify(2, note);
		}
	}

	/**
	 * Ends the notification alarm chain by setting the alarm count past the
	 * maximum and removing the saved alarm time.
	 */
	final void cancelAlarm() {
		logger.debug(TAG, "cancelAlarm");
		// Any value above 10 makes the next scheduleNotificationAlarm take the stop branch, unless
		// the offline manager is still active.
		JioSwitchApplication.setIntPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_COUNT", 11);
		JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_TIME");
	}

	/**
	 * Schedule the next notification alarm.
	 * 
	 * A maximum of 10 alarms (and notifications) are queued based on the value
	 * of the shared preference SHOW_NOTIFICATION_COUNT. After that, the boot
	 * receiver is disabled and the saved alarm time removed, unless the
	 * activation manager is still active.
	 */
	@SuppressLint("NewApi")
	private void scheduleNotificationAlarm() {
		ComponentName receiver = new ComponentName(this, BootReceiver.class);
		PackageManager pm = getPackageManager();
		// Worked through: a stored count of 0 queues alarm 1 and stores 1. A stored 10 still
		// queues one more and stores 11, and the next call, reading 11, takes the stop branch.
		// While the offline manager is active, alarms keep being queued past that limit.
		int alarmCount = JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_COUNT", 0);
		logger.debug(TAG, "NOTIFICATION alarmCount=" + alarmCount);

		if (alarmCount > 10 && ! this.serviceManager.isActive()) {
			logger.info(TAG, "NOTIFICATION we have hit the maximum number of notifications we will show: 10");
			// Stopping disables the boot receiver and the connectivity receiver and clears the
			// saved time, so no later event restarts the chain.
			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
			JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_TIME");
			JioSwitchApplication.disableConnectivityReceiver();
		} else { // queue alarm
			alarmCount++;
			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
			// Alarms are set for one day after the current time; the time is saved as a preference
			// too.
			long alarmTime = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
			logger.debug(TAG, "NOTIFICATION alarm #" + alarmCount + " will be set to " + new Date(alarmTime));
			JioSwitchApplication.setLongPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_TIME", alarmTime);
			// The alarm restarts this service with the show-notification action, which
			// onStartCommand handles. cancel first removes any alarm with a matching intent, so
			// only one is pending at a time.
			PendingIntent notificationIntent = PendingIntent.getService(
					this,
					0,
					new Intent(this, AppMonitorService.class).setAction("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION"),
					PendingIntent.FLAG_ONE_SHOT);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// cancel any open alarms
			am.cancel(notificationIntent);
			// From API 19 plain set may be delivered late, so setExact is used; RTC does not wake
			// a sleeping device.
			if (Build.VERSION.SDK_INT >= 19) {
				// set new alarm
				am.setExact(AlarmManager.RTC, alarmTime, notificationIntent);
			} else {
				am.set(AlarmManager.RTC, alarmTime, notificationIntent);
			}
			JioSwitchApplication.setIntPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_COUNT", alarmCount);
			logger.debug(TAG, "NOTIFICATION create alarm #" + alarmCount + " done");
		}
	}

	/**
	 * Build a back stack for the apps list activity.
	 * 
	 * @param intent
	 */
	private void startAppsListActivity(Intent intent) {
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(JioAppsListActivity.class);
		stackBuilder.addNextIntent(intent);
	}

	/**
	 * Register for package manager broadcasts.
	 */
	private synchronized void registerPackageManagerListener() {
		// Package broadcasts only match a filter that has the package data scheme. The receiver is
		// registered once and stays registered until onDestroy.
		if (! this.packageListenerRegistered) {
			logger.debug(TAG, "registerPackageManagerListener");
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			// Register to receive package additions.
			filter.addDataScheme("package");

			Intent intent = registerReceiver(this.packageReceiver, filter);
			logger.debug(TAG, "registerPackageManagerListener DONE");
			this.packageListenerRegistered = true;
		}
	}

	/**
	 * Unregister package manager broadcasts.
	 */
	private synchronized void unregisterPackageManagerListener() {
		if (this.packageListenerRegistered) {
			// Any exception from unregistering is ignored, and the flag is cleared either way.
			try {
				unregisterReceiver(this.packageReceiver);
			} catch (Exception e) {
			}
			this.packageListenerRegistered = false;
            logger.debug(TAG, "unregisterPackageManagerListener DONE");
		}
	}

	private synchronized void registerActivationListener() {
		if (! this.activationListenerRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.zenlerio.jio.jioswitch.APP_ACTIVATED");
			// Registered through the local broadcast manager, so only broadcasts sent inside this
			// process reach the receiver.
			LocalBroadcastManager.getInstance(this).registerReceiver(this.activationReceiver, filter);
			this.activationListenerRegistered = true;
		}
	}

	private synchronized void unregisterActivationListener() {
		if (this.activationListenerRegistered) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.activationReceiver);
			this.activationListenerRegistered = false;
		}

	}

	/**
	 * On the box network the install goes only to the transfer log service; otherwise it is
	 * recorded with its id and posted to the server at once.
	 */
	private void recordInstall(JioAppObject app) {
		if (app == null) {
			logger.info(TAG, "CANNOT RECORD NULL APP");
		} else {
			logger.info(TAG, "RECORD INSTALL. On box network? " + this.onBoxNetwork);
			if (this.onBoxNetwork) {
				logInstallToBox(app);
			} else {
				int appId = app.getAppIdRaw();
				int capId = app.getCapId();
				logger.info(TAG, "RECORD INSTALL [" + appId + "," + capId + "]. On box network? " + this.onBoxNetwork);
				this.actionRecorder.recordInstall(appId, capId);
				postActionLogToServer();
				logger.info(TAG, "RECORDED INSTALL [" + appId + "]?");
			}
		}
	}

	private void recordActivation(int appId, int offerId) {
		if (appId == -1) {
			logger.info(TAG, "CANNOT RECORD INVALID APP");
		} else {
			logger.info(TAG, "RECORD ACTIVATION [" + appId + "," + offerId + "]. On box network? " + this.onBoxNetwork);
			this.actionRecorder.recordOfferActivation(appId, offerId);
			// On the box network the record stays in the action recorder until a later post sends
			// it.
			if (!this.onBoxNetwork) {
				postActionLogToServer();
				logger.info(TAG, "RECORDED ACTIVATION [" + appId + ", " + offerId + "]?");
			}
		}
	}

	private void recordOfferView(int appId, int offerId) {
		logger.info(TAG, "RECORD OFFER VIEW [" + appId + ", " + offerId + "]. On box network? " + this.onBoxNetwork);
		this.actionRecorder.recordOfferView(appId, offerId);
		if (!this.onBoxNetwork) {
			postActionLogToServer();
			logger.info(TAG, "RECORDED OFFER VIEW [" + appId + ", " + offerId + "]?");
		}
	}

	public void recordStartFromNotification() {
		// The alarm count is only logged; the click is recorded without it.
		int alarmCount = JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_COUNT", -1);
		logger.info(TAG, "RECORD START FROM NOTIFICATION. alarmCount=" + alarmCount + ", on box network? "
				+ this.onBoxNetwork);
		this.actionRecorder.recordNotificationClick();
		if (!this.onBoxNetwork) {
			postActionLogToServer();
			logger.info(TAG, "RECORDED START FROM NOTIFICATION?");
		}
	}

	private void logInstallToBox(JioAppObject app) {
		// Each entry is a full session: start, add the device, add the app, stop, send. If the
		// service is not bound yet, the entry is only logged and not kept.
		if (this.transferLogBound) {
			this.transferLogService.startLogging();
			this.transferLogService.addDevice(destinationPeer, "dest", "destinationDevice");
			int appId = app.getAppIdRaw();
			String appName = app.getAppName();
			int capId = app.getCapId();
			logger.info(TAG, "LOG INSTALL TO BOX [" + appId + "," + appName + "," + capId + "]");
			this.transferLogService.addInstalledApp(appId, appName, capId);
			this.transferLogService.stopLogging(true);
			this.transferLogService.sendLogs(false);
		} else {
			logger.info(TAG, "NEED TO HOLD INSTALL DATA UNTIL TRANSFER LOG SERVICE IS AVAILABLE");
		}
	}

	final void logPreInstallToBox(JioAppObject app) {
		if (this.transferLogBound) {
			this.transferLogService.startLogging();
			this.transferLogService.addDevice(destinationPeer, "dest", "destinationDevice");
			int appId = app.getAppIdRaw();
			String appName = app.getAppName();
			// The package name is what is passed in the hash position.
			String textHash = app.getPackageName();
			logger.info(TAG, "LOG PRE-INSTALL TO BOX [" + appId + "," + appName + "," + textHash + "]");
			this.transferLogService.addPreInstalledApp(appId, appName, textHash);
			this.transferLogService.stopLogging(true);
			this.transferLogService.sendLogs(false);
		} else {
			logger.info(TAG, "NEED TO HOLD PRE-INSTALL DATA UNTIL TRANSFER LOG SERVICE IS AVAILABLE");
		}
	}

	private void postActionLogToServer() {
		logger.debug(TAG, "postActionLogToServer: POST ACTION LOG TO SERVER");
		// Sends one POST for each body that collectActions returns; with no collected actions, no
		// request is made.
		String serverUrl = JioSwitchApplication.getServerUrl() + "/snw/mob/useractions";
		logger.debug(TAG, "postActionLogToServer: serverUrl: " + serverUrl);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		headers.put("Connection", "close");
		for (String body : this.actionRecorder.collectActions()) {
			NetworkRequest request = new NetworkRequest(serverUrl, null, headers, body, new ActionLogCallback(this));
			request.setNetworkType(1);
			request.setBody(body);
			logger.debug(TAG, "postActionLogToServer: " + request.toString());
			this.requestQueue.doPost(request);
		}
	}

	private boolean registerConnectionListener() {
		// registerReceiver returns the last sticky connectivity intent, which is only logged here.
		Intent intent = registerReceiver(networkReceiver, connectivityFilter);
		logger.debug(TAG, "registerConnectionListener intent=" + intent);
		return (this.connectionListenerRegistered = true);
	}

	private void unregisterConnectionListener() {
		logger.debug(TAG, "unregisterConnectionListener: mNetworkBroadcastReceiverRegistered? "
				+ this.connectionListenerRegistered);
		if (this.connectionListenerRegistered) {
			try {
				unregisterReceiver(this.networkReceiver);
			} catch (Exception e) {
			}
			this.connectionListenerRegistered = false;
		}
	}
	
	public HashMap<String, JioAppObject> getPendingOnlineActivationApps() {
		// Returns the live map, not a copy, and it is null until an app has been added.
		return this.pendingOnlineActivationApps;
	}

	/**
	 * Initialize the PartnerActivationManager to reflect application status.
	 */
	private void refreshOfflineManager() {
		// Called on every start command and after each partner install; setting the listener again
		// each time points callbacks at this instance.
		this.serviceManager.start();
		this.serviceManager.setListener(this);
	}
	
	/** handles a request to send offline activation data */
	private void handleServerRequest(Intent intent) {
		String requestType = intent.getStringExtra("com.zenlerio.jio.jioswitch.SERVER_SEND_REQUEST_TYPE ");
		// The power-plug request posts only on Wi-Fi, not on the box network and when connected.
		// The alarm request schedules the next offline alarm first, then posts if saved offline
		// data exists and the device is not on the box network.
		if(requestType.equals("com.zenlerio.jio.jioswitch.REQUEST_FROM_POWER_PLUG_RECEIVER")){
			Log.d("JioAnalyticManager", "REQUEST_FROM_POWER_PLUG_RECEIVER");
			if(this.onWifi && !this.onBoxNetwork && this.connected) {
				postActionLogToServer();
			}
		} else if(requestType.equals("com.zenlerio.jio.jioswitch.REQUEST_FROM_ALARM ")){
			Log.d("JioAnalyticManager", "REQUEST_FROM_ALARM");
			JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.OFFLINE_ACTIVATION_ALARM_TIME  ");
			this.serviceManager.scheduleOfflineAlarm();
			if(this.serviceManager.hasSavedOfflineData() && ! this.onBoxNetwork) {
				postActionLogToServer();
			}
		}
	}

	/**
	 * Offline Activation manager callback
	 */
	@Override
	public void onOfflineActivation(int appid, String vid) {
		// Only records the activation; it is sent with the next action log post.
		this.actionRecorder.recordOfflineActivation(appid, vid);
	}

	/**
	 * Offline Activation manager callback
	 */
	@Override
	public void onOfflineActivationStateChanged(String packageName, int state) {
		// Writes the offline state, then saves the partner list on a worker thread.
		updateAppOfflineActivationState(packageName, state);
		saveAppListToFile(2);
	}

	/**
	 * Offline Activation manager callback
	 */
	@Override
	public void onStopRequested() {
		// Stopping here runs onDestroy, which unregisters the receivers, unbinds the log service
		// and stops the offline manager.
		stopSelf();
	}

}
