/*
 * Runs the home screen from which a transfer starts: it picks a layout, wires the send, receive,
 * app-install, sharing and terms views to listener objects, and shows the device and network
 * status. On each resume it refreshes the connection, may store a box network name as the
 * preferred one, starts a background permission check while mCriticalPermissionMissing is still
 * null, and warns while location is off. Permission outcomes arrive through
 * onRequestPermissionsResult and onActivityResult, which both use request code 100, collect
 * missing ones as readable labels and show one summary dialog. It binds to TransferLogService in
 * onCreate and unbinds in onDestroy, holding back a start log requested before the connection
 * exists. Dialog button clicks come back to onButtonClicked, which dispatches on the button's
 * label resource id.
 */
package com.zenlerio.jio.switchapp.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.AlertDialogFragment;
import com.zenlerio.jio.switchapp.ui.transfer.ExitDialogListener;
import com.zenlerio.jio.switchapp.ui.transfer.SimpleButtonListener;
import com.zenlerio.jio.switchapp.utils.AppMonitorService;
import com.zenlerio.jio.switchapp.utils.BoxNetworkController;
import com.zenlerio.jio.switchapp.utils.ConnectivityReceiver;
import com.zenlerio.jio.switchapp.utils.GoogleAnalyticsHelper;
import com.zenlerio.jio.switchapp.utils.TextFormatter;
import com.zenlerio.jio.switchapp.utils.TransferLogService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class StartActivity extends JioBaseActivity implements ExitDialogListener, SimpleButtonListener {

	/**
	 * Static and not final: enforceReadExternalStorage swaps it for the file logger once storage
	 * reading is granted, and the swap then applies to every later log call in this class,
	 * including those of other instances.
	 */
	static Logger logger = Logger.getInstance();
	
	static final GoogleAnalyticsHelper analyticsHelper = GoogleAnalyticsHelper.getInstance();

	/**
	 * Read once when the class is loaded; logTransferStart sends this same device object with
	 * every start log.
	 */
	private static final JioPeerDevice localDevice = JioReplicationEngine.getLocalDevice();

	/**
	 * Null means the permission check has not begun, which is what lets onResume start it;
	 * afterwards it holds readable permission labels, never the permission names, and
	 * addMissingPermission keeps it free of duplicates.
	 */
	private ArrayList<String> mCriticalPermissionMissing;

	/**
	 * Kept apart from the request code 100 used for permissions and the write-settings screen, so
	 * onActivityResult can tell a return from the location settings page.
	 */
	private static final int ACTION_ENABLE_LOCATION_SETTINGS = 101;

	boolean mTransferLogServiceConnected = false;

	/**
	 * True from bindService until unbind, so unbindFromTransferLogService calls unbindService only
	 * once and only after a bind was made.
	 */
	private boolean mTransferLogServiceBound = false;

	/**
	 * Set when a start log is asked for before the service is connected;
	 * handleTransferLogServiceConnection sends it later, and markLogPosted(false) sets it again so
	 * the next connection retries.
	 */
	private boolean mLoggingStartPending = false;

	/**
	 * Only assigned by setupLyfScreen, so showLyfScreen and hideLyfScreen need the lyf layout to
	 * have been chosen in onCreate.
	 */
	private FrameLayout lyfScreenFrame;

	// accessors used by the listener classes of this package
	static void access$1000(StartActivity activity, int whichConnection) {
		// Each of these static methods only forwards to the private method of the given activity
		// and adds no logic of its own.
		activity.showStartPeerActivity(whichConnection);
	}

	static void access$1100(StartActivity activity, int whichAppList, Intent previousIntent) {
		activity.showAppsListActivity(whichAppList, previousIntent);
	}

	static void access$1200(StartActivity activity, boolean overWriteExisting) {
		activity.recordConnectedBoxAsPreferred(overWriteExisting);
	}

	static void access$1300(StartActivity activity, String[] permissions, int requestCode) {
		activity.requestMissingPermissions(permissions, requestCode);
	}

	static String[] access$1400(StartActivity activity, ArrayList permissions) {
		return activity.getPermissionsRequired(permissions);
	}

	public StartActivity() {
		super("StartActivity");
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		logger.debug("StartActivity", "onCreate");
		// The layout must be set before setupLyfScreen and the later setup calls, since they all
		// look up their views with findViewById.
		if(JioSwitchApplication.isLyfDialogRequired()){
			setContentView(R.layout.activity_start_lyf);
			setupLyfScreen();
			showLyfDialogIfNeeded();
		} else setContentView(R.layout.activity_start);

		setupViews();

		updateNetworkInfo();

		setupSenderButton();
		setupReceiverButton();

		setupInstallOldAppsButton();
		setupTandCsLink();
		showAppInfo();
		setupSharesNwAppsButton();

		// The replication service is stopped whenever this screen is created, so returning home
		// leaves no transfer engine running; the log service bind follows.
		JioSwitchApplication.stopReplicationService();
		bindToTransferLogService();
	}

	/**
	 * On resume, we refresh the connection status and init all buttons
	 * dependent on connection status
	 */
	@Override
	protected void onResume() {
		super.onResume();

		logger.debug("StartActivity", "onResume");

		// refresh the connection status.
		refreshConnectionStatus();
		// Passing false keeps an already stored preferred box; only a first box seen while none is
		// stored gets recorded.
		recordConnectedBoxAsPreferred(false);
		releaseBoxPriority();

		setupInstallRecommendedAppsButton();

		// display the connection status in the view
		updateNetworkInfo();

		// Once a transfer has completed the permission and location checks are skipped, so no
		// dialogs pop up while the app is exiting.
		boolean isExiting = JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.transfer_completed", false);
		logger.info("StartActivity", "onResume: isExiting? " + isExiting);
		if (!isExiting) {
			logger.info("StartActivity", "onResume: mCriticalPermissionMissing? " + mCriticalPermissionMissing);
			// On Android M and later checkPermissions replaces the null with a list, so later
			// resumes skip the check; on older versions it stays null and the call does nothing.
			if (null == mCriticalPermissionMissing) {
				checkPermissions();
			}
			logger.info("StartActivity", "onResume: checkLocationEnabled");
			// location sources check goes here
			checkLocationEnabled();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		logger.debug("StartActivity", "onDestroy");
		unbindFromTransferLogService();
	}

	@Override
	public void onBackPressed() {
		logger.debug("StartActivity", "onBackPressed");
		// Super is not called, so back never closes the screen directly; only the exit
		// confirmation's yes button reaches exitApp in onButtonClicked.
		showExitConfirmDialog();
	}

	/**
	 * Handle connection changes
	 */
	@Override
	protected void handleNetworkChange() {
		logger.info("StartActivity", "handleNetworkConnectionChange mActiveNetworkName=" + connectionLabel);

		recordConnectedBoxAsPreferred(false);
		setupInstallRecommendedAppsButton();
		updateNetworkInfo();

	}

	/**
	 * Callback for permissions requests
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only request code 100 is handled; grantResults is read at the same index as permissions,
		// so both arrays must have equal length. Permissions other than the three listed are
		// ignored.
		switch (requestCode) {
		case 100: {
			String permission;
			int permissionStatus;
			for (int index = 0; index < permissions.length; index++) {
				permission = permissions[index];
				permissionStatus = grantResults[index];
				switch (permission) {
				case Manifest.permission.READ_EXTERNAL_STORAGE:
					enforceReadExternalStorage(permissionStatus);
					break;
				case Manifest.permission.READ_PHONE_STATE:
					// AppMonitorService needs this permission
					// we can only start the service if the permission was
					// granted
					enforceReadPhoneState(permissionStatus);
					break;
				case Manifest.permission.ACCESS_COARSE_LOCATION:
					enforceAccessLocation(permissionStatus);
					break;
				}
			}

		}
		}

		logger.debug("StartActivity", "onRequestPermissionsResult: permissions: " + Arrays.toString(permissions));
		logger.debug("StartActivity", "onRequestPermissionsResult: grantResults: " + Arrays.toString(grantResults));

		// The summary dialog waits for the system write permission: if it is still missing,
		// enforceCriticalPermissions runs instead from onActivityResult once the settings screen
		// returns.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			logger.debug("StartActivity", "onRequestPermissionsResult: Settings.System.canWrite(this)? " + Settings.System.canWrite(this));
			if (Settings.System.canWrite(this)) {
				enforceCriticalPermissions();
			}
		}
	}

	private void enforceReadExternalStorage(int permissionStatus) {
		// check if read external storage permission is available
		if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
			// Logging to a file needs storage access, so the file logger is only taken once
			// reading storage has been granted.
			logger = Logger.getFileLogger();
		} else {
			// logging won't start
			logger.warn("StartActivity", "enforceReadExternalStorage: CANNOT START LOGGING");
			// Passes a string resource id; addMissingPermission stores its text, which is what the
			// summary dialog lists.
			addMissingPermission(R.string.permission_reading_writing_files);
		}
	}

	private void enforceReadPhoneState(int permissionStatus) {
		// The app monitor is started only here, so refusing the phone state permission leaves it
		// unstarted for this run.
		if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
			// this starts the AppMonitorService
			startAppMonitorService();
		} else {
			logger.warn("StartActivity", "enforceReadPhoneState: CANNOT START APP MONITOR");
			addMissingPermission(R.string.permission_read_phone_state);
		}
	}

	private void enforceAccessLocation(int permissionStatus) {
		// A granted location permission needs no action here; whether location itself is switched
		// on is checked separately by checkLocationEnabled.
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			logger.warn("StartActivity", "enforceAccessLocation: CANNOT START WIFI");
			addMissingPermission(R.string.permission_access_location);
		}
	}

	private boolean isPermissionCheckNeeded() {
		// Runtime permissions and the write-settings grant exist from Android M on; earlier
		// versions grant everything at install time.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
	}

	@SuppressLint("InlinedApi")
	private void checkPermissions() {
		if (isPermissionCheckNeeded()) {
			// A fresh empty list marks the check as started before the worker thread runs, so a
			// resume in the meantime does not start a second one.
			mCriticalPermissionMissing = new ArrayList<String>();
			logger.debug("StartActivity", "checkPermissions");
			// the permission checks run on a separate thread
			StartPermissionChecker sequence = new StartPermissionChecker(this);
			Thread thread = new Thread(sequence);
			thread.start();
		}
	}

	/**
	 * Separate call to check system write permission if it hasn't been given -
	 * wait for result from that before checking other permissions
	 */
	@SuppressLint("InlinedApi")
	final void checkSystemWritePermission() {
		if (isPermissionCheckNeeded()) {
			// The settings page is only opened while writing is not allowed; if it is already
			// allowed nothing happens here.
			boolean canWrite = Settings.System.canWrite(this);
			logger.debug("StartActivity", "checkSystemWritePermisson: Settings.System.canWrite(this)? " + canWrite);

			if (!Settings.System.canWrite(this)) {
				logger.info("StartActivity", "checkSystemWritePermisson: can not write system settings");
				// For android >= M, we need a special permission
				// to change system settings.
				Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				settingsIntent.setData(Uri.parse("package:" + getPackageName()));
				// the permissions request code is re-used to get the
				// activity result.
				startActivityForResult(settingsIntent, 100);
				logger.info("StartActivity", "checkSystemWritePermisson: settings page launched for " + getPackageName() + "?");
			}
		}
	}

	private void checkLocationEnabled() {
		// Before Android M no location warning is ever shown, whatever the location setting.
		if (isPermissionCheckNeeded()) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			logger.info("StartActivity", "checkLocationEnabled: locationManager=" + locationManager);
			logger.info("StartActivity", "checkLocationEnabled: all providers " + locationManager.getAllProviders());
			// Showing and hiding go by fragment tag, so calling this on every resume adds no
			// second warning and closes it once location is on.
			if (!isLocationEnabled()) {
				showLocationRequiredWarning();
			} else {
				hideLocationRequiredWarning();
			}
		}
	}

	private boolean isLocationEnabled() {
		int locationMode = 0;
		String locationProviders;

		// From KitKat a single location mode value is read; earlier versions only offer the list
		// of allowed providers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);

			} catch (Settings.SettingNotFoundException e) {
				// On this path locationMode stays 0, which equals LOCATION_MODE_OFF, so a missing
				// setting counts as location off.
				e.printStackTrace();
			}

			return locationMode != Settings.Secure.LOCATION_MODE_OFF;

		} else {
			locationProviders = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			// An empty or null provider list means no location source is allowed.
			return !TextUtils.isEmpty(locationProviders);
		}

	}

	/**
	 * Filters the given names down to those not yet granted, keeping their order; for example
	 * storage granted and phone state refused yields an array with just the phone state name. An
	 * empty input gives an empty array.
	 */
	private String[] getPermissionsRequired(ArrayList<String> permissions) {
		ArrayList<String> permissionsList = new ArrayList<>(permissions.size());
		int hasPermission;
		logger.warn("StartActivity", "getPermissionsRequired: " + permissions);
		for (String permission : permissions) {
			hasPermission = ContextCompat.checkSelfPermission(this, permission);
			logger.warn("StartActivity", "getPermissionsRequired: hasPermission to " + permission + "? "
					+ ((hasPermission == PackageManager.PERMISSION_GRANTED) ? "YES" : "NO"));
			if (hasPermission != PackageManager.PERMISSION_GRANTED) {
				permissionsList.add(permission);
			}
		}
		logger.warn("StartActivity", "getPermissionsRequired: need the following permission .. " + permissionsList);
		return permissionsList.toArray(new String[permissionsList.size()]);
	}

	private void requestMissingPermissions(String[] permissions, int requestCode) {
		logger.debug("StartActivity",
				"requestPermissions(" + Arrays.deepToString(permissions) + "," + requestCode + ")");
		// The answer arrives in onRequestPermissionsResult under the same requestCode.
		ActivityCompat.requestPermissions(this, permissions, requestCode);
	}

	private void showMessage(String message, DialogInterface.OnClickListener listener) {
		logger.warn("StartActivity", "showMessage(" + message + "," + listener + ")");
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton("OK", listener);
		// The built dialog is not kept; the builder is handed to a DialogStateLogger posted to
		// mainHandler rather than shown here.
		builder.create();

		mainHandler.post(new DialogStateLogger(this, builder));
	}

	/**
	 * Starts the app monitor service and enables the connectivity receiver
	 */
	private void startAppMonitorService() {
		// App installs can be switched off by configuration; then neither the service nor the
		// connectivity receiver is turned on.
		if (!JioSwitchApplication.areAppInstallsEnabled()) {
			logger.warn("StartActivity", "startAppMonitorService: NOT REQUIRED BY CONFIG - SO WE WON'T START");
			return;
		}
		Context context = JioSwitchApplication.getAppContext();
		logger.debug("StartActivity", "startAppMonitorService");
		PackageManager packageManager = context.getPackageManager();

		// if the service exists, this will just return its component name
		ComponentName appMonitorService = startService(new Intent(context, AppMonitorService.class));
		if (null == appMonitorService) {
			logger.warn("StartActivity", "startAppMonitorService(): service does not yet exist");
		}
		logger.debug("StartActivity", "startAppMonitorService: appMonitorService=" + appMonitorService);

		logger.debug("StartActivity", "startAppMonitorService: enable ConnectivityReceiver");
		// Enable the broadcast receiver which handles network connectivity
		// changes.
		Intent startNetworkMonitor = new Intent(context, ConnectivityReceiver.class);
		// The receiver component is enabled at package level, and DONT_KILL_APP keeps the running
		// app from being stopped by the change.
		packageManager.setComponentEnabledSetting(startNetworkMonitor.getComponent(),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		logger.debug("StartActivity", "startAppMonitorService: ConnectivityReceiver enabled? "
				+ packageManager.getComponentEnabledSetting(startNetworkMonitor.getComponent()));
	}

	private void recordConnectedBoxAsPreferred(boolean overWriteExisting) {
		// Only networks whose name BoxNetworkController accepts as a box are recorded. For example
		// with no preferred box stored, joining a matching box stores its name; joining another
		// box later keeps the first unless overWriteExisting is true.
		if (BoxNetworkController.matchesSsid(connectionLabel)) {

			String preferredBox = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.preferred_box_ssid", null);
				// we don't have a preferred box, so this will become our preferred sender
			if (preferredBox == null || overWriteExisting) {
				logger.info("StartActivity", "recordConnectedBoxAsPreferred: record " + connectionLabel + " as preferred network");
				JioSwitchApplication.setStringPreference("com.zenlerio.jio.jioswitch.preferred_box_ssid", connectionLabel);
			}
		}
		// Read again after a possible write so the log shows the stored value rather than the
		// local one.
		String preferredBox = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.preferred_box_ssid", null);
		logger.info("StartActivity", "recordConnectedBoxAsPreferred: is there a preferred box? " + ((preferredBox == null) ? "NO" : "YES [" + preferredBox + "]"));
	}

	/**
	 * Updates the TextView to show information about the device
	 */
	private void showAppInfo() {
		TextView tv =  transferHelper.asTextView(findViewById(R.id.appInfo), TextFormatter.robotoRegular);
		String pn = "";
		try {
			// If the own package is not found the version stays empty, and a null build type also
			// shows as empty.
			pn = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException nnfe){}
		String buildType = JioSwitchApplication.getBuildType();
		tv.setText(getString(R.string.app_info, pn, (buildType==null? "" : buildType)));
	}

	/**
	 * Updates the TextView to show the connection status
	 */
	private void updateNetworkInfo() {
		TextView networkInfo = transferHelper.asTextView(findViewById(R.id.deviceNetworkInfo), TextFormatter.robotoRegular);
		// The four format arguments change with isConnectedNetwork: when disconnected they are the
		// device description, "Not ", "any network." and an empty label.
		String message = getString(R.string.home_screen_title_message, JioReplicationEngine.getLocalDevice().getDescription(false), 
				(isConnectedNetwork ? "" : "Not "), 
				(isConnectedNetwork ? getNetworkDescription() : "any network."), 
				(isConnectedNetwork? connectionLabel : ""));
		networkInfo.setText(transferHelper.formatSpans(message, TextFormatter.blueColor, 1, 1.5F));
		
	}
	
	private String getNetworkDescription() {
		// A box connection wins over a hotspot; only when neither is set does the raw connection
		// type name show.
		return (onBox ? "switchNwalk Wi-Fi" : (onHotspot? "device Wi-Fi" : connectionTypeName ));
	}

	/**
	 * Set up the TandCs listener
	 */
	private void setupTandCsLink() {
		final Intent intent = new Intent(this, TandCsActivity.class);

		View.OnClickListener listener = new IntentClickListener(this, intent);
		TextView tandcsLink = transferHelper.asTextView(findViewById(R.id.tandcLink), TextFormatter.robotoRegular);
		tandcsLink.setOnClickListener(listener);

	}

	/**
	 * Sets up the button to launch the Install Recommended Apps page
	 */
	private void setupInstallRecommendedAppsButton() {
		Button transferredAppsButton = transferHelper.asButton(findViewById(R.id.installRecommendedAppsButton), TextFormatter.robotoBold);
		boolean isAppRequired = JioSwitchApplication.areAppInstallsEnabled();
		logger.warn("StartActivity", "addInstallRecommendedAppsButton: is app install required? " + isAppRequired);
		// When app installs are off the button is removed from the layout (GONE) and gets no
		// listener.
		if (!isAppRequired) {
			transferredAppsButton.setVisibility(View.GONE);
		} else {
			transferredAppsButton.setOnClickListener(new InstallRecommendedClickListener(this));
			transferredAppsButton.setEnabled(true);
		}
	}

	/**
	 * Sets up the button to launch the Install Transferred Apps page
	 */
	private void setupInstallOldAppsButton() {
		// the button is shown only if transferred apps are available
		boolean isShowTransferredAppsButton = JioSwitchApplication.containsPreference("com.zenlerio.jio.jioswitch.local_apps_available");
		logger.info("StartActivity", "addInstallTransferredAppsButton: oldAppsAvailable? " + isShowTransferredAppsButton);
		if (isShowTransferredAppsButton) {
			Button transferredAppsButton = transferHelper.asButton(findViewById(R.id.installOldAppsButton), TextFormatter.robotoBold);
			transferredAppsButton.setOnClickListener(new ConnectionTypeClickListener(this));
			transferredAppsButton.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Sets up the button to launch the Configure Sender activity
	 */
	private void setupSenderButton() {
		Button senderButton = transferHelper.asButton(findViewById(R.id.connectAsSenderButton), TextFormatter.robotoBold);
		senderButton.setOnClickListener(new SendButtonClickListener(this));
	}

	/**
	 * Sets up the button to launch the Configure Receiver activity
	 */
	private void setupReceiverButton() {
		Button sendButton = transferHelper.asButton(findViewById(R.id.connectAsReceiverButton), TextFormatter.robotoBold);
		sendButton.setOnClickListener(new ReceiveButtonClickListener(this));
	}

	/**
	 * Launches the Install Apps Activity
	 */
	private void showAppsListActivity(int whichAppList, Intent previousIntent) {
		logger.info("StartActivity", "showAppsListActivity()");
		Intent intent = new Intent(this, JioAppsListActivity.class);
		intent.putExtra("com.zenlerio.jio.jioswitch.which_app_list", whichAppList);
		intent.putExtra("com.zenlerio.jio.jioswitch.finishing", false);
		// pass on manufacturer of the device
		intent.putExtra("com.zenlerio.jio.jioswitch.manufacturer", Build.MANUFACTURER);
		// The current intent goes along so the next screen can return here.
		intent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
		logger.info("StartActivity", "manufacturer: " + Build.MANUFACTURER + ", brand: " + Build.BRAND + ", model: " + Build.MODEL);
		logger.info("StartActivity", "device: " + Build.DEVICE + ", product: " + Build.PRODUCT + ", display: " + Build.DISPLAY);
		// Extras are copied after the fixed ones, so a key of the same name in previousIntent
		// replaces them; for example a which_app_list extra there overrides whichAppList.
		if(previousIntent != null) intent.putExtras(previousIntent); //pass on any extras
		startActivityIntent(intent, true);
	}


	/**
	 * Launches the Peer-to-Peer Connection Activity
	 */
	private void showStartPeerActivity(int whichConnection) {
		logger.info("StartActivity", "showStartPeerActivity: component name=" + this.getComponentName());
		Intent intent = new Intent(this, StartPeerActivity.class);
		intent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", whichConnection);
		intent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
		startActivityIntent(intent, true);
	}

	/*
	 * Launch Wi-Fi connection activity
	 */
	private void showWifiSelectionActivity() {
		logger.info("StartActivity", "showWifiSelectionActivity()");
		Intent intent = new Intent(this, JioAppsListActivity.class);
		Intent wifiActivityIntent = new Intent(this, WifiConnectionActivity.class);
		// The Wi-Fi screen gets the app list intent, without extras, as its next screen and is
		// told to accept open networks.
		wifiActivityIntent.putExtra("com.zenlerio.jio.jioswitch.NEXT_ACTIVITY", intent);
		wifiActivityIntent.putExtra("com.zenlerio.jio.jioswitch.open_networks_accepted", true);
		wifiActivityIntent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
		startActivityIntent(wifiActivityIntent, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.info("StartActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
		if (resultCode != Activity.RESULT_OK) {
			logger.info("StartActivity", "onActivityResult user cancelled?");
		}
		// Case 100 has no break, so after the write-settings result the location check of case 101
		// also runs.
		switch (requestCode) {
		case 100: {
			boolean permissionGranted = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Below Android M there is no such permission, so nothing is recorded as missing
				// and the flow goes straight on.
				permissionGranted = Settings.System.canWrite(this);
				if (permissionGranted) {
					logger.info("StartActivity", "onActivityResult: permission granted to write system settings");
				} else {
					logger.info("StartActivity", "onActivityResult: permission denied to write system settings");
					addMissingPermission(R.string.permission_modify_settings);
				}
			}
			// progress on to other permissions
			enforceCriticalPermissions();
			// falls through to the location check
		}
		case ACTION_ENABLE_LOCATION_SETTINGS: {
			logger.info("StartActivity", "onActivityResult: REQUEST_CODE_ACTION_ENABLE_LOCATION_SETTINGS");
			checkLocationEnabled();
		}
		}
	}

	/**
	 * Shows a warning listing the critical permissions that are missing
	 */
	private void enforceCriticalPermissions() {
		logger.debug("StartActivity", "enforceCriticalPermissions: mCriticalPermissionMissing=" + mCriticalPermissionMissing);
		// Nothing is shown while the list is null or empty, so a run with every permission granted
		// stays silent.
		if (null != mCriticalPermissionMissing) {
			logger.debug("StartActivity", "enforceCriticalPermissions: mCriticalPermissionMissing: " + mCriticalPermissionMissing);
			int count = mCriticalPermissionMissing.size();
			logger.debug("StartActivity", "enforceCriticalPermissions: count=" + count);
			if (count > 0) {
				// The count is passed twice: once to choose the plural form and once as the number
				// put into it.
				String countQuantity = getResources().getQuantityString(R.plurals.permissions_count, count, count);
				StringBuilder sb = new StringBuilder();
				// With two labels A and B this builds " - A" then a newline and " - B", one line
				// per permission.
				for (String permission : mCriticalPermissionMissing) {
					if (sb.length() > 0)
						sb.append("\n");
					sb.append(" - ").append(permission);
				}

				String message = getResources().getString(R.string.permissions_warning, countQuantity, sb.toString());
				logger.debug("StartActivity", "enforceCriticalPermissions: message=" + message);

				DialogInterface.OnClickListener listener = new DialogOkListener(this);
				showMessage(message, listener);
			}
		}
	}

	private void addMissingPermission(int resId) {
		// Created here too because results can arrive before checkPermissions ever built the list.
		if (null == mCriticalPermissionMissing) {
			mCriticalPermissionMissing = new ArrayList<String>();
		}
		String permission = getResources().getString(resId);
		// Results may report the same permission more than once, so each label is stored a single
		// time.
		if (!mCriticalPermissionMissing.contains(permission)) {
			mCriticalPermissionMissing.add(permission);
		}
	}

	private void startLocationSourceSettings() {
		Intent getLocationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		if (getLocationSettingsIntent != null) {
			// The result comes back to onActivityResult under ACTION_ENABLE_LOCATION_SETTINGS,
			// which checks location again.
			startActivityForResult(getLocationSettingsIntent, ACTION_ENABLE_LOCATION_SETTINGS);
			logger.info("StartActivity", "startLocationSourceSettings: location settings page launched?");
		}
	}

	/**
	 * Handles the confirmation clicks
	 */
	@Override
	public void onButtonClicked(Button button) {
		// Dialog buttons are told apart by the string resource id of their label, not by view id.
		int buttonLabelResId = getButtonTag(button);
		switch (buttonLabelResId) {

		case R.string.dialog_select_connection_type_button_mobile:
			logger.info("StartActivity", "chose mobile data");
			// 2 is passed straight on as the which_app_list extra of the app list screen.
			showAppsListActivity(2, null);
			break;
		case R.string.dialog_select_connection_type_button_wifi:
			logger.info("StartActivity", "chose wifi");
			showWifiSelectionActivity();
			break;
		case R.string.exit_confirm_yes:
			logger.info("StartActivity", "cancel");
			exitApp();
			break;
		case R.string.exit_confirm_no:
		case R.string.button_ok:
		case R.string.button_cancel:
			// do nothing - the dialog should have been dismissed
			logger.info("StartActivity", "do nothing just close the dialog");
			break;
		case R.string.launch_location_source_settings:
			logger.info("StartActivity", "location_required_message");
			startLocationSourceSettings();
			break;
		case R.string.dialog_connection_loss_ok_button:
			gotoConnectionControl();
			break;
		default:
			// Any label not listed here goes to the base class handler.
			super.onButtonClicked(button);
		}

	}

	private void hideLocationRequiredWarning() {
		android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("LocationRequired");
		logger.info("StartActivity", "hideLocationRequiredWarning: " + fragment + ", resumed? "
				+ ((fragment == null) ? "-" : fragment.isResumed()) + ", visible? " + isVisible);
		if (fragment != null) {
			((AlertDialogFragment) fragment).dismissAllowingStateLoss();
			logger.info("StartActivity", "hideLocationRequiredWarning");
		}
	}

	private void showLocationRequiredWarning() {
		android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
		android.support.v4.app.Fragment fragment = fragmentManager.findFragmentByTag("LocationRequired");
		logger.info("StartActivity", "showLocationRequiredWarning: " + fragment + ", resumed? "
				+ ((fragment == null) ? "-" : fragment.isResumed()) + ", visible? " + isVisible);
		// A warning that already exists under the tag is left alone, so repeated checks never
		// stack dialogs.
		if (fragment == null) {
			Bundle args = new Bundle();

			String locationRequired = getResources().getString(R.string.location_required_message);

			args.putString("message", locationRequired);
			// This label is the one onButtonClicked maps to startLocationSourceSettings, which
			// links the warning's button to the location settings page.
			args.putInt("button", R.string.launch_location_source_settings);

			mainHandler.post(new LocationRequiredWarningTask(this, args, fragmentManager));
		}

	}

	/**
	 * Records the time at which the terms and conditions were accepted
	 */
	final void acceptTnCs() {
		String timeStamp = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.tandc_accepted", null);
		// only record the time stamp if the use has not yet accepted the
		// conditions
		if (null == timeStamp) {
			logger.debug("StartActivity", "acceptTnCs");
			// Date.toString gives the default text form of the current time, not a number.
			JioSwitchApplication.setStringPreference("com.zenlerio.jio.jioswitch.tandc_accepted", new Date().toString());
		}
	}

	@Override
	protected void setupViews() {
		// register the connectivity listener so that we get connectivity change
		// updates
		registerConnectionListener(false);

	}

	@Override
	protected void loadData() {
		unregisterConnectionListener();
	}

	@Override
	protected android.support.v4.app.Fragment getCurrentFragment() {
		// This screen reports no current fragment to the base class.
		return null;
	}



	/**
	 * Calls on the transfer log service to transmit the start log to the box
	 */
	final void logTransferStart() {
		logger.info("StartActivity",
				"request to log start of transferring: mTransferLogServiceConnected=" + mTransferLogServiceConnected);

		// Without a connection the request is only remembered; handleTransferLogServiceConnection
		// sends it when the service connects.
		if (mTransferLogServiceConnected) {
			boolean rc = mTransferLogService.sendTransferInitiatedLog(localDevice, new StartLogPostedListener(this));
			logger.debug("StartActivity", "logTransferStart: request sent? " + rc);
		} else {
			mLoggingStartPending = true;
		}
	}

	/**
	 * Called when the start log request has been answered
	 */
	final void markLogPosted(boolean posted) {
		// A failed post leaves the request pending, so the next service connection tries again.
		mLoggingStartPending = !posted;
	}

	/**
	 * Called when the missing permissions message is confirmed
	 */
	final void onDialogConfirmed() {
		logger.debug("StartActivity", "onDialogConfirmed");
	}

	/**
	 * Called when a transfer log service connection is made
	 */
	final void handleTransferLogServiceConnection() {
		logger.warn("StartActivity", "handleTransferLogServiceConnection");
		// The pending flag is cleared after the send is attempted, so a connection without a
		// waiting request sends nothing.
		if (mLoggingStartPending) {
			logTransferStart();
			mLoggingStartPending = false;
		}
	}

	/************************
	 * START Section on Transfer Log Service ******************************
	 */

	/**
	 * Binds to the transfer log service
	 */
	private void bindToTransferLogService() {
		// The finished marker is cleared on every new home screen, before binding.
		JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.finished");
		logger.info("StartActivity", "SERVICE BIND: bindToTransferLogService() mLoggingConnection: " + mTransferLogServiceConnection);
		if (null != mTransferLogServiceConnection) {
			// BIND_AUTO_CREATE creates the service if it is not running, so the bind holds even
			// when nothing else started it.
			bindService(new Intent(this, TransferLogService.class), mTransferLogServiceConnection, Context.BIND_AUTO_CREATE);
			mTransferLogServiceBound = true;
		} else {
			logger.warn("StartActivity",
					"bindToTransferLogService() mConnection is NULL - CANNOT BIND TO APP MONITOR SERVICE");
		}
		logger.info("StartActivity", "SERVICE BIND: bindToTransferLogService DONE");
	}

	/**
	 * Unbinds from the transfer log service
	 */
	private void unbindFromTransferLogService() {
		logger.info("StartActivity", "SERVICE BIND: unbindFromTransferLogService() mLoggingConnection: " + mTransferLogServiceConnection);
		// Unbinds whenever bindService was called, whether or not a connection was reported. The
		// connected flag is cleared first, so a later logTransferStart defers its request instead
		// of calling the service.
		mTransferLogServiceConnected = false;
		if (mTransferLogServiceBound) {
			mTransferLogServiceBound = false;
			unbindService(mTransferLogServiceConnection);
		}
		logger.info("StartActivity", "SERVICE BIND: unbindToTransferLogService DONE");
	}

	TransferLogService mTransferLogService;
	/**
	 * Created with the activity, so it is not null when onCreate binds; the connection object is
	 * what links the service back to this activity.
	 */
	private ServiceConnection mTransferLogServiceConnection = new StartTransferServiceConnection(this);

	/************************
	 * END Section on Transfer Log Service ******************************
	 */

	private void setupSharesNwAppsButton() {
		// Unlike the other buttons this one is not styled through transferHelper, and it opens the
		// app sharing screen.
		Button sharesNwAppsButton = (Button) findViewById(R.id.sharesnwapps);

		final Intent intent = new Intent(this, JioSnwAppShareActivity.class);

		View.OnClickListener listener = new StartShareClickListener(this, intent);

		sharesNwAppsButton.setOnClickListener(listener);
	}

	/*************************
	 * START SECTION ON LYF SCREEN ******************************************
	 */
	private void showLyfDialogIfNeeded(){
		// The overlay is shown on each create until hideLyfDialogForever stores the flag.
		if (!isLyfDialogHidden())
			showLyfScreen();
	}

	final void hideLyfDialogForever(){
		// Only the stored flag is set here; the overlay currently on screen is closed separately
		// by hideLyfScreen.
		JioSwitchApplication.setBooleanPreference("is_lyf_dialog_to_be_hidden", true);
	}

	private boolean isLyfDialogHidden(){
		return JioSwitchApplication.getBooleanPreference("is_lyf_dialog_to_be_hidden", false);
	}

	private void setupLyfScreen() {
		lyfScreenFrame = (FrameLayout) findViewById(R.id.frame_lyf_sreen);
		// Being clickable makes the overlay consume touches, so buttons underneath cannot be
		// pressed while it is shown.
		lyfScreenFrame.setClickable(true);
		((Button) findViewById(R.id.button_lyf_got_it)).setOnClickListener(new StartClickListener(this));
	}

	final void hideLyfScreen() {
		lyfScreenFrame.setVisibility(View.GONE);
	}

	private void showLyfScreen() {
		lyfScreenFrame.setVisibility(View.VISIBLE);
	}

	/***********************
	 * END SECTION ON LYF SCREEN
	 **********************************************/

}
