/*
 * Serves as the shared base for the transfer screens on both the sending and the receiving side of
 * a device-to-device copy. initTransferState builds one DataManager per locally defined data type
 * into static maps that every instance shares, marks which types are selected, and counts
 * outstanding initialisations so that updateFragment and sendClassDefinitions run when that count
 * reaches zero. Setup objects from the peer then adjust per-type totals, selection and the running
 * item and byte totals, and getDataClasses filters the result for display. State is collected by
 * freezeState and read back from a private file by initSenderStateFromFile or
 * initReceiverStateFromFile, whose slot layouts must match it. Logging calls reach a bound
 * TransferLogService only while it is marked connected, and onActivityResult drives switching the
 * default SMS app for request codes 10 and 11.
 */
package com.zenlerio.jio.switchapp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Button;

import com.zenlerio.jio.jiocore.JioClassDefinitions;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.ProgressListener;
import com.zenlerio.jio.jiocore.managers.CalendarTransferManager;
import com.zenlerio.jio.jiocore.managers.CallLogManager;
import com.zenlerio.jio.jiocore.managers.ContactTransferManager;
import com.zenlerio.jio.jiocore.managers.DataManager;
import com.zenlerio.jio.jiocore.managers.DataManagerListener;
import com.zenlerio.jio.jiocore.managers.DocumentDataManager;
import com.zenlerio.jio.jiocore.managers.JioAppManager;
import com.zenlerio.jio.jiocore.managers.JioAudioManager;
import com.zenlerio.jio.jiocore.managers.JioMessageManager;
import com.zenlerio.jio.jiocore.managers.JioPhotoManager;
import com.zenlerio.jio.jiocore.managers.MediaDataManager;
import com.zenlerio.jio.jiocore.managers.ReminderManager;
import com.zenlerio.jio.jiocore.managers.SettingsManager;
import com.zenlerio.jio.jiocore.managers.VideoManager;
import com.zenlerio.jio.jiocore.objects.JioClassDefinitionObject;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;
import com.zenlerio.jio.jiocore.utils.JsonFieldReader;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.DataClassInfo;
import com.zenlerio.jio.switchapp.ui.elements.DataClassCheckBox;
import com.zenlerio.jio.switchapp.ui.transfer.CancelTransferDialogFragment;
import com.zenlerio.jio.switchapp.ui.transfer.SimpleButtonListener;
import com.zenlerio.jio.switchapp.utils.TransferLogService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePeerTransferActivity extends JioBaseActivity implements ProgressListener, DataManagerListener,SimpleButtonListener {

	static final Logger LOGGER = Logger.getInstance();
	/**
	 * Short, locale-dependent time format; it is static, so one instance is shared by every
	 * subclass that uses it.
	 */
	protected static final DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);

	/**
	 * App-private file read by initSenderStateFromFile and initReceiverStateFromFile and deleted
	 * by clearTransferState.
	 */
	private static final String TRANSFER_STATE_STORAGE_FILE = "transfer_state.v1";

	/**
	 * Running totals for the selected transfer. updateSelectedSupportedLocalDataClasses rebuilds
	 * them from zero, while the synchronized add and reduce methods adjust them in place.
	 */
	protected long totalBytesToTransfer = 0L;
	protected int totalItemsToTransfer = 0;

	protected NotificationManager notificationManager;
	protected NotificationCompat.Builder notificationBuilder;

	/**
	 * These three fields are static, so they outlive any one activity instance and are shared by
	 * every subclass. Keys are data type numbers, and the LinkedHashMaps keep the order in which
	 * initTransferState inserted the types; selectedManagers is indexed by the same type numbers.
	 */
	public static LinkedHashMap<Integer, DataManager> transferManagers;
	public static BitSet selectedManagers;
	public static LinkedHashMap<Integer, DataClassInfo> dataClasses;

	/**
	 * Used only while transferLogServiceConnected is true; every forwarding method checks that
	 * flag before calling it.
	 */
	protected TransferLogService transferLogService;

	protected boolean transferStarted = false;
	protected int[] classIndexes;
	/**
	 * Taken from JioClassDefinitions in updateSupportedLocalDataClasses, or built from the remote
	 * definition in finaliseTransferLog when still null.
	 */
	protected JioPeerDevice remoteDevice; 
	/**
	 * True while a change of default SMS app is under way. It stops setDefaultMessagingApp and
	 * resetDefaultMessagingApp from starting another request and is cleared at the start of
	 * onActivityResult.
	 */
	protected boolean checkingDefaultMessagingApp = false;
	protected boolean cancelPending = false;

	public BasePeerTransferActivity() {
		super("JioBasePeerTransferActivity");
	}

	public BasePeerTransferActivity(String logTag) {
		super(logTag);
	}

	/**
	 * Read by every log-forwarding method and cleared by unbindFromTransferLogService.
	 */
	protected boolean transferLogServiceConnected = false;

	/**
	 * Records that bindService was called, so unbinding happens once and only after a bind.
	 */
	private boolean transferLogServiceBound = false;

	// set when logging was requested before the transfer log service was connected
	boolean pendingLogStart = false;

	private ServiceConnection mLoggingConnection = new TransferLogServiceConnection(this);

	/**
	 * The bound flag is set as soon as bindService is called, without checking its return value.
	 * transferLogServiceConnected is not set here, so log calls stay no-ops until the connection
	 * is marked elsewhere.
	 */
	private void bindToTransferLogService() {
		LOGGER.debug(logTag, "JioBasePeerTransferActivity: bindToTransferLogService() mLoggingConnection: "+mLoggingConnection);
		if (mLoggingConnection != null) {
			bindService(new Intent(this, TransferLogService.class), mLoggingConnection, Context.BIND_AUTO_CREATE);
			transferLogServiceBound = true;
		} else {
			LOGGER.info(logTag, "bindToTransferLogService() mConnection is NULL - CANNOT BIND TO APP MONITOR SERVICE");
		}
		LOGGER.debug(logTag, "JioBasePeerTransferActivity: bindToTransferLogService DONE");
	}

	private void unbindFromTransferLogService() {
		LOGGER.debug(logTag, "JioBasePeerTransferActivity: unbindFromTransferLogService() mLoggingConnection: "+mLoggingConnection);
		// The connected flag is cleared before unbinding so later log calls stop using the service.
		// Unbinds whenever bindService was called, whether or not a connection was reported.
		transferLogServiceConnected = false;
		if (transferLogServiceBound) {
			transferLogServiceBound = false;
			unbindService(mLoggingConnection);
		}
		LOGGER.debug(logTag, "JioBasePeerTransferActivity: unbindToTransferLogService DONE");
	}

	/**
	 * Binding depends on isTransferLoggingRequired, which reads transferType and peerType after
	 * super.onCreate has run. Without a bind, every later logging call does nothing.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (isTransferLoggingRequired()) {
			bindToTransferLogService();
		}
	}

	/**
	 * Returns Integer.MAX_VALUE, that is 2147483647, only when no replication transfer is running
	 * and peerType is 2; every other case returns -1. initTransferState passes the result to each
	 * media manager it starts on the receiving side.
	 */
	protected long getFileSizeLimit() {
		LOGGER.info(logTag, "JioBasePeerTransferActivity.has2GBLimit: mPeerType="+peerType);		

		boolean limited = !isUsingDiscoveryService() && peerType == 2;
		return limited ? Integer.MAX_VALUE : -1L;
	}

	/**
	 * Reports the replication client's isTransferring state; there is no separate discovery check.
	 */
	protected boolean isUsingDiscoveryService() {
		boolean discovering = JioReplicationClient.getInstance().isTransferring();
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.isUsingDiscoveryService? "+(discovering ? "YES" : "NO"));		
		return discovering;
	}

	protected boolean isTransferStarted() {
		return transferStarted;
	}

	/**
	 * Set by a subclass when the peer cancelled while its UI could not be changed; read on the
	 * next start or resume to finish the flow then.
	 */
	protected boolean isTransferCancelled() {
		return cancelPending;
	}

	/**
	 * Starts from the transfer_break preference, then refreshes connection state and
	 * hotspotEnabled as a side effect. If the peer device is known and connected, the preference
	 * is removed and false is returned, so one reconnect clears the flag for later calls as well.
	 * With no peer device the stored value is returned as is. Example: preference true with a
	 * connected peer gives false and a removed preference; preference true with peerDevice null
	 * gives true.
	 */
	protected boolean isTransferInterrupted() {
		boolean interrupted = JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.error.transfer_break", false);
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.isTransferInterrupted in preferences "+(interrupted ? "YES": "NO"));		

		refreshConnectionStatus();
		hotspotEnabled = isHotspotEnabled();
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.isTransferInterrupted: on box network? "+onBox+", on hotspot? "+onHotspot+", providing hotspot? "+hotspotEnabled);
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.isTransferInterrupted: mRemoteDevice="+remoteDevice+", peerId="+(remoteDevice==null?"-":remoteDevice.getPeerId()));		
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.isTransferInterrupted: mAllJoynPeerDevice="+peerDevice+", peerId="+(peerDevice==null?"-":peerDevice.getPeerId()));		
		if (peerDevice != null) {
			if (peerDevice.isConnected()) {
				JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.error.transfer_break");
				interrupted = false;
			}
		} else {
			LOGGER.info(logTag, "CHECK WITH CONNECTION MONITOR?");
		}
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.isTransferInterrupted? "+(interrupted ? "YES": "NO"));		
		return interrupted;
	}

	/**
	 * Logging is needed when transferType is 1 or when peerType is anything other than 1. Only a
	 * transferType other than 1 combined with peerType 1 skips it.
	 */
	private boolean isTransferLoggingRequired() {
		boolean required = transferType == 1 || peerType != 1;
		LOGGER.debug(logTag, "isTransferLoggingRequired? "+required);
		LOGGER.debug(logTag, "isTransferLoggingRequired: mTransferType="+transferType);
		LOGGER.debug(logTag, "isTransferLoggingRequired: mPeerType="+peerType);		
		return required;
	}

	/**
	 * The notification is cancelled and the service unbound after the superclass teardown.
	 * Unbinding also clears the connected flag, so no later log call reaches the service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LOGGER.info(logTag, "onDestroy");

		cancelTransferNotification();
		unbindFromTransferLogService();
	}

	/**
	 * Id 3 is cancelled only if notificationManager was fetched, which happens in
	 * showTransferNotification.
	 */
	protected void cancelTransferNotification() {
		LOGGER.debug(logTag, "cancelTransferNotification: mNotifyMgr="+notificationManager);
		if (notificationManager != null) {
			notificationManager.cancel(3);
		}
	}

	/**
	 * Overwrites the sent counters of a known type, and a type missing from dataClasses is
	 * ignored. dataClasses must already exist, since it is read without a null check.
	 */
	protected void updateDataClass(int dataType, int itemCount, long byteCount) {
		LOGGER.debug(logTag, "updateDataClass("+dataType+","+itemCount+","+byteCount+")");
		if (dataClasses.containsKey(dataType)) {
			DataClassInfo dataClassInfo = dataClasses.get(dataType);
			dataClassInfo.setItemsSent(itemCount);
			dataClassInfo.setBytesSent(byteCount);
		}
	}

	/**
	 * Same lookup as updateDataClass, but it writes the totals instead of the sent counters.
	 */
	protected void initDataClass(int dataType, int itemCount, long byteCount) {
		LOGGER.debug(logTag, "initDataClass("+dataType+","+itemCount+","+byteCount+")");
		if (dataClasses.containsKey(dataType)) {
			DataClassInfo dataClassInfo = dataClasses.get(dataType);
			dataClassInfo.setItemsTotal(itemCount);
			dataClassInfo.setBytesTotal(byteCount);
		}
	}

	/**
	 * freezeState collects references to the current objects on the calling thread. The list and
	 * the start time then go to SaveTransferStateTask on a new thread, so the caller does not wait
	 * for it.
	 */
	protected void saveTransferState() {
		long start = System.nanoTime();

		LOGGER.info(logTag, "JioBasePeerTransferActivity.saveTransferState:");		

		ArrayList<Object> states = freezeState(transferType);		

		LOGGER.info(logTag, "JioBasePeerTransferActivity.saveTransferState: after "+(System.nanoTime()-start)+" nSec states "+states);
		SaveTransferStateTask task = new SaveTransferStateTask(this, states, start);
		(new Thread(task)).start();
	}

	/**
	 * Builds the list whose slot positions initSenderStateFromFile and initReceiverStateFromFile
	 * read back. Transfer type 0 stores the three static maps in slots 0 to 2. Any other type
	 * stores receiver maps: audio id, ringtone and audio metadata in slots 0 to 2, then photo,
	 * video and app metadata in slots 3, 4 and 5. The string "EMPTY" fills a slot whose manager or
	 * map is null, which keeps later slots at their fixed index. The restore code skips it because
	 * it is not a HashMap.
	 */
	private ArrayList<Object> freezeState(int transferType) {
		ArrayList<Object> states = new ArrayList<Object>(3);
		if (transferType == 0) {
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.freezeState SENDING");
			states.add(0, transferManagers);
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.freezeState added TRANSFER_MANAGERS");

			states.add(1, selectedManagers);
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.freezeState added SELECTED_MANAGERS");

			states.add(2, dataClasses);
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.freezeState added DATA_CLASSES");

		} else {
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.freezeState RECEIVING");

			// Types 12, 13, 14 and 11 are cast to the classes that createTransferManager makes for
			// them, so a manager of any other class under these keys would fail the cast.
			JioAudioManager dataManager = (JioAudioManager) transferManagers.get(12);
			if (dataManager != null) {
				states.add(0, dataManager.audioIdUris != null ? dataManager.audioIdUris : "EMPTY");
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.freezeState added AUDIO_IO_MAPPING");
				states.add(1, dataManager.customRingtoneMap != null ? dataManager.customRingtoneMap : "EMPTY");
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.freezeState added RINGTONE_MAPPING");
				states.add(2, dataManager.metadataMap != null ? dataManager.metadataMap : "EMPTY");
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.freezeState added AUDIO_FILEPATH_MAPPING");
			} else {
				states.add(0, "EMPTY");
				states.add(1, "EMPTY");
				states.add(2, "EMPTY");
			}

			JioPhotoManager pNvDataManager = (JioPhotoManager) transferManagers.get(13);
			if (pNvDataManager != null) {
				states.add(3, pNvDataManager.metadataMap != null ? pNvDataManager.metadataMap : "EMPTY");
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.freezeState added PHOTO_FILEPATH_MAPPING");
			} else {
				states.add(3, "EMPTY");
			}

			VideoManager videoManager = (VideoManager) transferManagers.get(14);
			if (videoManager != null) {
				states.add(4, videoManager.metadataMap != null ? videoManager.metadataMap : "EMPTY");
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.freezeState added VIDEO_FILEPATH_MAPPING");
			} else {
				states.add(4, "EMPTY");
			}

			// Unlike the earlier slots, slot 5 gets no placeholder. Without an app manager the
			// list has five entries, and initReceiverStateFromFile then treats slot 5 as absent.
			JioAppManager appManager = (JioAppManager) transferManagers.get(11);
			if (appManager != null) {
				states.add(5, appManager.metadataMap != null ? appManager.metadataMap : "EMPTY");
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.freezeState added APP_FILEPATH_MAPPING");
			}
		}
		return states;
	}

	/**
	 * Removes both the resume preference that isResumePossible reads and the saved state file.
	 * deleteFile returns false when no file exists, and that result is only logged.
	 */
	protected void clearTransferState() {
		JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.resume_possible");
		boolean deleted = deleteFile(BasePeerTransferActivity.TRANSFER_STATE_STORAGE_FILE);
		LOGGER.debug(logTag,"clearTransferState: transfer_state.v1 deleted? "+deleted);
	}

	/**
	 * Only builds the notification into notificationBuilder; nothing here posts it, so showing it
	 * needs a notify call on notificationManager. The intent reopens theClass with CLEAR_TOP and
	 * SINGLE_TOP, so an instance already at the top is reused rather than stacked.
	 */
	protected void showTransferNotification(Class<?> theClass) {

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// build the minimum required notification
		Intent notificationIntent = new Intent(this, theClass);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(theClass);
		stackBuilder.addNextIntent(notificationIntent);

		PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Progress starts at 0 of a maximum of 100, and setDefaults(4) is
		// NotificationCompat.DEFAULT_LIGHTS, so no default sound or vibration is requested.
		notificationBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_stat_notification_icon)
		.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
		.setContentTitle((CharSequence) getString(R.string.transfer_notification_title))
		.setContentText(getString(R.string.transfer_notification_text))
		.setProgress(100, 0, false)
		.setGroup("switchNwalk")
		.setAutoCancel(true)
		.setOngoing(false)
		.setDefaults(4)
		.setContentIntent(notificationPendingIntent);

	}

	/**
	 * Sends the cancel to the peer through the replication client and marks the app idle straight
	 * away, without waiting for any reply.
	 */
	protected void signalSenderToCancel() {
		LOGGER.info(logTag, "JioBasePeerTransferActivity.signalSenderToCancel");

		JioReplicationClient.getInstance().sendTransferCancel();
		LOGGER.info(logTag, "JioBasePeerTransferActivity.signalSenderToCancel done?" );

		JioSwitchApplication.setAppIdle();
	}

	/**
	 * When the service is not connected yet, the request is kept only as pendingLogStart.
	 */
	protected void startLogging() {					
		LOGGER.debug(logTag, "startLogging: LOG mTransferLogServiceConnected? "+transferLogServiceConnected+", loggin required? "+isTransferLoggingRequired()+", mTransferLogService="+transferLogService);
		if (transferLogServiceConnected) {
			transferLogService.startLogging();
		} else {
			LOGGER.debug(logTag, "need to start when we have a connection");
			pendingLogStart = true;			
		}
	}

	/**
	 * addComment and addCounts drop their input while the service is not connected; nothing is
	 * queued for later.
	 */
	protected void addComment(String entry) {
		if (transferLogServiceConnected) {
			transferLogService.addComment(entry);
		}
	}

	protected void addCounts(int datatype, int count) {
		if (transferLogServiceConnected) {
			transferLogService.addCounts(datatype, count);
		}
	}

	/**
	 * Adds the devices and stops the log only when connected, but marks the app idle in every
	 * case. For transferType 1 the remote device is the source and this device the destination;
	 * any other type reverses them. remoteDevice is built from the remote definition if
	 * updateSupportedLocalDataClasses never set it.
	 */
	protected void finaliseTransferLog() {
		LOGGER.debug(logTag, "finaliseTransferLog: mTransferLogServiceConnected? "+transferLogServiceConnected);
		if (transferLogServiceConnected) {
			final JioClassDefinitions sharedInstance = JioClassDefinitions.getInstance();
			LOGGER.debug(logTag, "finaliseTransferLog: mAllJoynPeerDevice "+peerDevice);
			LOGGER.debug(logTag, "finaliseTransferLog: remote device definitions "+JioClassDefinitions.remoteDeviceDefinition);
			if (remoteDevice == null) {
				remoteDevice = new JioPeerDevice(JioClassDefinitions.remoteDeviceDefinition);
			}
			LOGGER.debug(logTag, "finaliseTransferLog: remote device "+remoteDevice);
			JioPeerDevice localDevice = new JioPeerDevice(sharedInstance.localDeviceDefinition);
			LOGGER.debug(logTag, "finaliseTransferLog: local Device "+localDevice);
			if (transferType == 1) {
				logDevices(remoteDevice, localDevice);
			} else {
				logDevices(localDevice, remoteDevice);
			}
		}
		LOGGER.debug(logTag, "finaliseTransferLog() done?" );

		JioSwitchApplication.setAppIdle();
	}

	private void logDevices(JioPeerDevice source, JioPeerDevice destination) {
		LOGGER.debug(logTag, "finaliseTransferLog("+source+","+destination+")");		
		if (transferLogServiceConnected) {
			transferLogService.addDevice(source, "src", "sourceDevice");
			transferLogService.addDevice(destination, "dest", "destinationDevice");
			transferLogService.stopLogging(true);
		}
	}

	protected void showTransferCancelDialog() {
		LOGGER.debug(logTag, "showTransferCancelDialog()");
		new CancelTransferDialogFragment().show(getSupportFragmentManager(), "TransferCancelDialogFragment");
	}

	/**
	 * Keeps the incoming extras and adds the finishing flag, so ReportSendingActivity receives the
	 * same arguments this screen was started with.
	 */
	protected void gotoLogPostingScreen() {
		LOGGER.info(logTag, "gotoLogPostingScreen: mCheckingDefaultMessagingApp? "+checkingDefaultMessagingApp);
		Bundle extras = getIntentExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		extras.putBoolean("com.zenlerio.jio.jioswitch.finishing", true);
		Intent logPosting = new Intent(this, ReportSendingActivity.class);		
		logPosting.putExtras(extras);
		startActivityIntent(logPosting, true);
		LOGGER.info(logTag, "gotoLogPostingScreen done" );
	}

	/**
	 * Reads the resume flag that clearTransferState removes; when the flag is absent the answer is
	 * false.
	 */
	protected boolean isResumePossible() {
		return JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.resume_possible", false);
	}

	/**
	 * Resets the static maps, then for each local class definition creates a manager, registers it
	 * with the replication client, and records its selection bit and DataClassInfo. A type is
	 * selected only when its definition's isSupported and the manager's isPermissionGranted are
	 * both true. Every local definition type must be one that createTransferManager handles,
	 * because the manager is used without a null check. mInitialisingCount starts at the
	 * definition count and drops once per type that is not started here.
	 */
	protected void initTransferState(boolean sender, boolean start) {
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.initTransferState("+sender+","+start+")");		

		initDataManagerArrayList();

		JioClassDefinitions jioClassDefinitions = JioClassDefinitions.newInstance(sender);
		int definitionCount = jioClassDefinitions.getLocalDefinitionCount();
		mInitialisingCount = definitionCount;
		initDataClassesArrayList(mInitialisingCount);
		// create TransferManagers
		boolean started = false;
		for(int i = 0 ; i < definitionCount ; i++ ){
			JioClassDefinitionObject classDefObject =  jioClassDefinitions.getLocalDefinition(i);	
			String dataClassName = classDefObject.getLabel();
			int dataType = classDefObject.getDataType();
			boolean transferOnly = classDefObject.isSupported();
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.initTransferState("+sender+","+start+") class defn #"+i+": "+dataClassName+","+dataType+","+transferOnly);
			DataManager manager = createTransferManager(dataType);
			boolean supported = manager.isPermissionGranted();
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.initTransferState("+sender+","+start+") manager #"+i+": "+manager.toString());
			if (transferManagers != null) {
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.initTransferState("+sender+","+start+") add manager #"+i+" ["+dataType+"] to sTransferManagers");
				transferManagers.put(dataType, manager);
			}
			if (selectedManagers != null) {
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.initTransferState("+sender+","+start+") set manager #"+i+" ["+dataType+"] selected? "+(transferOnly&&supported));				
				selectedManagers.set(dataType, transferOnly&&supported);
			}
			if (dataClasses != null) {
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.initTransferState("+sender+","+start+") add dataClassInfo #"+i+" ["+dataType+"] to sDataClasses");								
				DataClassInfo classInfo = new DataClassInfo(dataClassName, dataType, transferOnly, sender, true, supported);
				dataClasses.put(dataType, classInfo);
			}
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.initTransferState("+sender+","+start+") sDataClasses="+dataClasses);
			JioReplicationClient.getInstance().addTransferListener(manager);
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.initTransferState("+sender+","+start+") permitted? "+supported);
			// With start true and permission granted, the manager reads on its own thread and the
			// count is left unchanged here. Otherwise the count drops: through
			// signalClassInitCompleted once an earlier type has started, so reaching zero can
			// trigger updateFragment, or directly before any has started. Example with three types
			// where only the second starts: the first takes 3 to 2 directly, the second leaves 2,
			// and the third signals and leaves 1. If no type starts, the count reaches 0 without
			// updateFragment or sendClassDefinitions being called here.
			if (start && supported) {
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.initTransferState("+sender+","+start+") manager.initItemCountAsync mInitialisingCount="+mInitialisingCount+": dataType="+dataType);
				// On the receiving side each started manager gets the getFileSizeLimit value, and
				// the cast requires that manager to be a MediaDataManager.
				if (!sender) {
					long fileSizeLimit = getFileSizeLimit();
					((MediaDataManager) manager).setFileSizeLimit(fileSizeLimit);
				}
				started = true;
				manager.startReadThread(new InitTransferStateCallback(this));
			} else {
				if (started) {
					signalClassInitCompleted(dataType);
				} else {
					synchronized (this) { mInitialisingCount--; }
				}
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.initTransferState("+sender+","+start+") mInitialisingCount="+mInitialisingCount);
			}
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.initTransferState("+sender+","+start+") manager ["+dataType+"] DONE");	
		}
	}

	/**
	 * Number of type initialisations still outstanding. It is changed under this activity's lock,
	 * the same lock that the total adjusters use.
	 */
	private int mInitialisingCount = 0;

	/**
	 * Decrements under the activity lock, and only on the call that reaches exactly zero does it
	 * refresh the fragment and start sending class definitions. A further call after zero makes
	 * the count negative and triggers nothing.
	 */
	synchronized void signalClassInitCompleted(int dataType) {
		mInitialisingCount--;
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.signalClassInitCompleted("+dataType+") now waiting for "+mInitialisingCount+" more initialisations");
		if (mInitialisingCount == 0) {
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.signalClassInitCompleted: updateFragment");
			updateFragment();
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.signalClassInitCompleted: sendClassDefinitions");
			sendClassDefinitions();						
		}
	}

	/**
	 * Reads the list saved for the sending side and replaces the static maps slot by slot, so the
	 * slot order must match freezeState for transfer type 0. Success depends only on slot 0 being
	 * a LinkedHashMap. Each restored manager is registered again with the replication client, and
	 * an app manager of type 11 gets light transfer when peerType is not 1. A slot of the wrong
	 * type leaves the current static value in place.
	 */
	@SuppressWarnings("unchecked")
	protected boolean initSenderStateFromFile() {
		boolean restoredSuccessfully = false;
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: \""+TRANSFER_STATE_STORAGE_FILE+"\"");
		ArrayList<Object> array = (ArrayList<Object>) readObjectFromFile(TRANSFER_STATE_STORAGE_FILE);
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: \""+TRANSFER_STATE_STORAGE_FILE+"\"="+array);
		if (array != null) {
			Object obj;
			// restore transfer managers
			obj = array.size() <= 0 ? null : array.get(0);
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: 0="+obj);				
			if ((obj != null) && (obj instanceof LinkedHashMap<?,?>)) {
				transferManagers = (LinkedHashMap<Integer,DataManager>) obj;
				for (DataManager manager : transferManagers.values()) {
					LOGGER.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile:  class type = "+manager.getDataType()+", manager="+manager.getName2());
					if (manager.getDataType() == 11) {
						boolean isFromAnroid = peerType != 1;							
						((JioAppManager) manager).setLightTransfer(isFromAnroid);
					}
					JioReplicationClient.getInstance().addTransferListener(manager);							
				}
				restoredSuccessfully = true;
			}
			// restore selected managers
			obj = array.size() <= 1 ? null : array.get(1);
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: 1="+obj);				
			if ((obj != null) && (obj instanceof BitSet)) {
				selectedManagers = (BitSet) obj;
			}
			// restore data classes
			obj = array.size() <= 2 ? null : array.get(2);
			if ((obj != null) && (obj instanceof LinkedHashMap<?, ?>)) {				
				dataClasses = (LinkedHashMap<Integer, DataClassInfo>) obj;
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: from file sDataClasses="+dataClasses);
				for (DataClassInfo classInfo : dataClasses.values()) {
					DataManager manager = transferManagers.get(classInfo.getType());
					boolean finished = (manager.itemsTransferred == manager.classItemsTotal);										
					classInfo.setDone(finished);
					LOGGER.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: data class "+classInfo.getType()+" is finished? "+ finished);
					classInfo.setBytesSent(manager.bytesTransferred);
					classInfo.setBytesTotal(manager.bytesProcessed);
					LOGGER.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: manager.mClassItemsTransferred="+manager.itemsTransferred+", manager.mClassItemsTotal="+manager.classItemsTotal);
					classInfo.setItemsSent(manager.itemsTransferred);
					classInfo.setItemsTotal(manager.classItemsTotal);
				}
			}
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: after sSelectedManagers="+selectedManagers);
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.initSenderStateFromFile: after sDataClasses="+dataClasses);
		}
		return restoredSuccessfully;
	}

	/**
	 * Reads receiver slots 0 to 5 back into the managers already in transferManagers, so
	 * initTransferState must have built them first. Only HashMap values replace a manager's map,
	 * so the "EMPTY" placeholder or a short list leaves the current map untouched. The slots of a
	 * missing manager are skipped without shifting the others.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void initReceiverStateFromFile() {
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.initReceiverStateFromFile: \""+TRANSFER_STATE_STORAGE_FILE+"\"");
		ArrayList<Object> array = (ArrayList<Object>) readObjectFromFile(TRANSFER_STATE_STORAGE_FILE);
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.initReceiverStateFromFile: \""+TRANSFER_STATE_STORAGE_FILE+"\"="+array);
		if (array != null) {
			Object obj;
			JioAudioManager audioManager = (JioAudioManager) transferManagers.get(12);
			if (audioManager != null) {
				// restore Audio IO map
				obj = array.size() <= 0 ? null : array.get(0);
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.initReceiverStateFromFile: 0="+obj);				
				if ((obj != null) && (obj instanceof HashMap)) {
					audioManager.audioIdUris = (HashMap) obj;
				}
				// restore Audio ringtone map
				obj = array.size() <= 1 ? null : array.get(1);
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.initReceiverStateFromFile: 1="+obj);				
				if ((obj != null) && (obj instanceof HashMap)) {
					audioManager.customRingtoneMap = (HashMap) obj;
				}
				// restore audio file path map
				obj = array.size() <= 2 ? null : array.get(2);
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.initReceiverStateFromFile: 2="+obj);				
				if ((obj != null) && (obj instanceof HashMap)) {
					audioManager.metadataMap = (HashMap) obj;
				}
			}

			JioPhotoManager pNvDataManager = (JioPhotoManager) transferManagers.get(13);
			if (pNvDataManager != null) {
				// restore photo file path map 
				obj = array.size() <= 3 ? null : array.get(3);
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.initReceiverStateFromFile: 3="+obj);				
				if ((obj != null) && (obj instanceof HashMap)) {
					pNvDataManager.metadataMap = (HashMap) obj;
				}
			}

			VideoManager videoManager = (VideoManager) transferManagers.get(14);
			if (videoManager != null) {
				// restore video file path map 
				obj = array.size() <= 4 ? null : array.get(4);
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.initReceiverStateFromFile: 4="+obj);				
				if ((obj != null) && (obj instanceof HashMap)) {
					videoManager.metadataMap = (HashMap) obj;
				}
			}

			JioAppManager appManager = (JioAppManager) transferManagers.get(11);
			if (appManager != null) {
				// restore app file path map
				obj = array.size() <= 5 ? null : array.get(5);
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.initReceiverStateFromFile: 5="+obj);				
				if ((obj != null) && (obj instanceof HashMap)) {
					appManager.metadataMap = (HashMap) obj;
				}
			}
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.initReceiverStateFromFile: done");
		}
	}

	/**
	 * Only the sent count changes; totals and bytes stay as they are.
	 */
	protected void updateItemCount(int dataType, int itemCount) {
		LOGGER.debug(logTag, "updateItemCount("+dataType+","+itemCount+")");
		if (dataClasses.containsKey(dataType)) {
			DataClassInfo sDataClassInfo = dataClasses.get(dataType);
			sDataClassInfo.setItemsSent(itemCount);
		}
	}

	/**
	 * Sums the items already sent over every class, selected or not; dataClasses must be non-null.
	 */
	protected int getItemCountTotal() {
		long start = System.nanoTime();
		int total = 0;
		for (DataClassInfo dataClassInfo : dataClasses.values()) {
			total += dataClassInfo.getItemsSent();
		}
		LOGGER.debug(logTag, "getItemCountTotal: "+total+" after "+(System.nanoTime()-start)+" nanoSec");		
		return total;
	}

	/**
	 * Runs SendClassDefinitionsTask on a new thread, so the caller returns at once.
	 */
	protected void sendClassDefinitions() {
		LOGGER.debug(logTag, "sendClassDefinitions");
		SendClassDefinitionsTask task = new SendClassDefinitionsTask(this);
		(new Thread(task)).start();
	}

	/**
	 * Reuses the existing static map when there is one, so every holder of that reference sees it
	 * emptied; definitionCount2 only sizes a new map.
	 */
	private void initDataClassesArrayList(int definitionCount2) {
		if (dataClasses == null) {
			dataClasses = new LinkedHashMap<Integer, DataClassInfo>(definitionCount2);
		} else {
			dataClasses.clear();
		}
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.initDataClassesArrayList: sDataClasses="+dataClasses);

	}

	/**
	 * transferManagers and selectedManagers are created together and cleared together, which
	 * requires selectedManagers to be non-null whenever transferManagers is.
	 */
	private void initDataManagerArrayList() {

		if (transferManagers == null) {
			transferManagers = new LinkedHashMap<Integer, DataManager>();
			selectedManagers = new BitSet();
		} else {
			transferManagers.clear();
			selectedManagers.clear();
		} 
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.initDataManagerArrayList: sTransferManagers="+transferManagers);
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.initDataManagerArrayList: sSelectedManagers="+selectedManagers);
	}

	/**
	 * Compares each class that is valid and permitted locally with what the peer reports through
	 * JioClassDefinitions. A class the peer cannot take has its item and byte totals subtracted
	 * from the running totals and takes on the peer's supported and permitted flags, so later
	 * filters treat it as unavailable. Example: totals of 100 items and a 30-item class the peer
	 * does not support leave 70. Classes that are not valid or not permitted locally are neither
	 * changed nor subtracted.
	 */
	protected void updateSupportedLocalDataClasses() {
		final JioClassDefinitions sharedInstance = JioClassDefinitions.getInstance();
		remoteDevice = sharedInstance.getRemotePeerDevice();
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.updateSupportedLocalDataClasses: remote device="+remoteDevice);
		boolean remoteIsAndroid = remoteDevice == null ? false : remoteDevice.isAndroid();
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.updateSupportedLocalDataClasses: remote device is "+(remoteIsAndroid ? "" : "NOT ")+"android");
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.updateSupportedLocalDataClasses: mTotalBytesToTransfer="+totalBytesToTransfer);
		// Iterates a copy of the values, so writing entries back into dataClasses inside the loop
		// leaves this iteration unaffected.
		ArrayList<DataClassInfo> retrievedDataClassInfos = new ArrayList<DataClassInfo>(dataClasses.values());

		for (DataClassInfo info : retrievedDataClassInfos) {
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.updateSupportedLocalDataClasses: info="+info);
			boolean dataClassValidLocally = info.isSupported();
			boolean dataClassPermittedLocally = info.isPermitted();
			LOGGER.debug(logTag, "JioBasePeerTransferActivity.updateSupportedLocalDataClasses: is transfer supported on local device? "+dataClassValidLocally);
			if (dataClassValidLocally && dataClassPermittedLocally) {
				boolean dataClassValidRemotely = sharedInstance.isSupportedRemotely(info);
				boolean dataClassPermittedRemotely = sharedInstance.isPermittedRemotely(info);
				LOGGER.debug(logTag, "JioBasePeerTransferActivity.updateSupportedLocalDataClasses: is transfer supported on remote device? "+dataClassValidRemotely);					
				if (dataClassValidRemotely && dataClassPermittedRemotely) {
					int dataType = info.getType();
					LOGGER.debug(logTag, "JioBasePeerTransferActivity.updateSupportedLocalDataClasses: manager.initItemCountAsync: type supported & permitted .. byte count ["+dataType+"] = "+info.getBytesTotal()
							+", mTotalBytesToTransfer = "+totalBytesToTransfer);
				} else {
					reduceTotalItems(info.getItemsTotal());
					reduceTotalBytes(info.getBytesTotal());
					int dataType = info.getType();
					LOGGER.debug(logTag, "JioBasePeerTransferActivity.updateSupportedLocalDataClasses: manager.initItemCountAsync: type not supported/permitted .. reduce totals: "
							+ "byte count ["+dataType+"] = "+info.getBytesTotal()
							+", mTotalBytesToTransfer = "+totalBytesToTransfer);	
					info.setSupported(dataClassValidRemotely);	
					info.setPermitted(dataClassPermittedRemotely);		
					dataClasses.put(info.getType(), info);
				}
			}
		}
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.updateSupportedLocalDataClasses: mTotalItemsToTransfer="+totalItemsToTransfer);
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.updateSupportedLocalDataClasses: mTotalBytesToTransfer="+totalBytesToTransfer);				
	}

	/**
	 * All four adjusters synchronize on the activity, so concurrent callers do not lose each
	 * other's updates.
	 */
	final synchronized void addTotalItems(int itemChange) 
	{
		totalItemsToTransfer += itemChange;
	}

	public synchronized void reduceTotalItems(int itemChange) 
	{
		totalItemsToTransfer -= itemChange;
	}

	synchronized void addTotalBytes(long byteChange) 
	{
		totalBytesToTransfer += byteChange;
	}

	public synchronized void reduceTotalBytes(long byteChange) 
	{
		totalBytesToTransfer -= byteChange;		
	}

	/**
	 * Recomputes both totals from zero and rewrites the selection bit of every class from
	 * isDataClassActive. Example: a selected, supported and permitted class with 10 items and 5000
	 * bytes adds 10 and 5000, while a selected class with 0 items adds nothing and its bit is
	 * cleared. These writes do not take the activity lock that the add and reduce methods use.
	 */
	protected void updateSelectedSupportedLocalDataClasses() {
		totalItemsToTransfer = 0;
		totalBytesToTransfer = 0;

		for (DataClassInfo classInfo : dataClasses.values()) {
			LOGGER.debug(logTag, "updateSelectedSupportedLocalDataClasses: info="+classInfo);
			int dataType = classInfo.getType();
			if (isDataClassActive(classInfo)) {
				totalItemsToTransfer += classInfo.getItemsTotal();
				totalBytesToTransfer += classInfo.getBytesTotal();
				selectedManagers.set(dataType, true);
			} else {
				selectedManagers.set(dataType, false);
			}
		}
		LOGGER.debug(logTag, "updateSelectedSupportedLocalDataClasses mTotalItemsToTransfer:"+totalItemsToTransfer);
		LOGGER.debug(logTag, "updateSelectedSupportedLocalDataClasses mTotalBytesToTransfer:"+totalBytesToTransfer);						
	}

	/**
	 * A class is active only when it is selected, supported and permitted and has at least one
	 * item.
	 */
	private boolean isDataClassActive(DataClassInfo classInfo) {
		boolean selected = classInfo.isSelected();
		boolean supported = classInfo.isSupported();
		boolean permitted = classInfo.isPermitted();
		int itemCount = classInfo.getItemsTotal();
		boolean active = selected && supported && permitted && itemCount > 0;
		return active;
	}

	/**
	 * Handles the peer's skipped list, and every listed type is deselected locally. An entry whose
	 * data.items.sent is non-zero makes the result true; when connected, its sent plus remaining
	 * count goes to the log as both size and count. An entry with nothing sent logs only its size
	 * and adds its label to a comma-separated skip comment. Example: type 3 with count 0 and sent
	 * 5 logs 5 twice and returns true, and type 9 with count 20 and sent 0 logs size 20 and lists
	 * its label. An entry without class.data.type throws and is skipped while the rest still run.
	 */
	protected boolean updateNotTransferringLocalDataClasses(JioProgressSetupObject jioProgressSetupObject) {
		JSONArray skippedArray = jioProgressSetupObject.getSkippedKeyList();
		LOGGER.debug(logTag, "updateNotTransferringLocalDataClasses: skipping: "+skippedArray);
		int length = skippedArray == null ? 0 : (int) skippedArray.length();
		boolean someTransferring = false;
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < length; i++){
			try {
				JSONObject jsonObj = skippedArray.getJSONObject(i);
				int dataClassType = jsonObj.getInt("class.data.type");
				updateDataClassSelectionInfo(dataClassType, false);
				String dataClassLabel = JsonFieldReader.optString(jsonObj, "class.data.label");
				int dataCount = JsonFieldReader.optInt(jsonObj, "data.count", 0);
				int dataProgress = JsonFieldReader.optInt(jsonObj, "data.items.sent", 0);
				someTransferring = someTransferring || dataProgress != 0;
				LOGGER.debug(logTag, "updateNotTransferringLocalDataClasses: dataClassLabel="+dataClassLabel+", dataProgress="+dataProgress+", dataCount="+dataCount);
				if (transferLogServiceConnected) {
					transferLogService.addSizes(dataClassType, dataCount + dataProgress);
					if (dataProgress > 0) {
						transferLogService.addCounts(dataClassType, dataCount + dataProgress);					    
					}
				}
				if (dataProgress == 0) {
					LOGGER.debug(logTag, "updateNotTransferringLocalDataClasses: dataClassLabel="+dataClassLabel+", peer type: "+peerType+", transfer type: "+transferType);
					if (sb.length() > 0) sb.append(", ");
					sb.append(dataClassLabel);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The skip comment reaches the log only when the service is connected; otherwise it is
		// dropped after a log line.
		if (sb.length() > 0) {
			String skipComment = getResources().getString(R.string.log_comment_skipped, sb.toString());
			if (transferLogServiceConnected) {
				transferLogService.addComment(skipComment);
			} else {
				LOGGER.info(logTag, "updateNotTransferringLocalDataClasses: NEED TO HOLD COMMENT UNTIL TRANSFER LOG SERVICE IS AVAILABLE");
			}
		}
		return someTransferring;
	}

	/**
	 * Handles the peer's setup list. Each type's item total becomes items sent plus items still to
	 * send, bytes likewise, and both the DataClassInfo and the manager receive the same four
	 * values. A missing key counts as 0. Example: sent 40 and count 60 give itemsSent 40 and a
	 * total of 100.
	 */
	protected boolean updateTotalsExpectedLocalDataClasses(JioProgressSetupObject jioProgressSetupObject) {
		JSONArray transferringArray = jioProgressSetupObject.getSetupKeyList();
		LOGGER.debug(logTag, "updateTotalsExpectedLocalDataClasses: transferring="+transferringArray);
		int length = transferringArray == null ? 0 : (int) transferringArray.length();
		LOGGER.debug(logTag, "updateTotalsExpectedLocalDataClasses: there are "+length+" data classes");
		boolean someRemaining = false;
		for(int i = 0; i < length; i++){
			try {
				JSONObject jsonObj = transferringArray.getJSONObject(i);
				int dataClassType = jsonObj.getInt("class.data.type");

				int itemsSent = 0;
				if (jsonObj.has("data.items.sent")) {
					itemsSent = jsonObj.getInt("data.items.sent");
				}

				int itemsToSend = 0;
				if (jsonObj.has("data.count")) {
					itemsToSend = jsonObj.getInt("data.count");
				}

				int totalItems = itemsSent + itemsToSend;
				LOGGER.debug(logTag, "updateTotalsExpectedLocalDataClasses: data.items.sent="+itemsSent+", data.count="+itemsToSend+", TOTAL="+totalItems);

				// This is true only when both counts are non-zero. For example, 40 and 60, or 50
				// and 50, count, but 0 sent does not.
				someRemaining = someRemaining || (itemsSent != 0 && itemsToSend != 0);

				long bytesSent = 0;
				if (jsonObj.has("data.bytes.sent")) {
					bytesSent = jsonObj.getLong("data.bytes.sent");
				}

				long bytesToSend = 0;
				if (jsonObj.has("data.bytes")) {
					bytesToSend = jsonObj.getLong("data.bytes");
				}

				long totalBytes = bytesSent + bytesToSend;
				LOGGER.debug(logTag, "updateTotalsExpectedLocalDataClasses: data.bytes.sent="+bytesSent+", "+"data.bytes"+"="+bytesToSend+", TOTAL="+totalBytes);

				if (transferLogServiceConnected) {
					transferLogService.addSizes(dataClassType, totalItems);
				} else {
					LOGGER.info(logTag, "updateTotalsExpectedLocalDataClasses: NEED TO HOLD SOURCE DATA CLASSES UNTIL TRANSFER LOG SERVICE IS AVAILABLE");						
				}
				// Both updates ignore a type that has no local class or manager, so an unknown
				// type from the peer changes only the logged size.
				updateDataClassInfo(dataClassType, itemsSent, totalItems, bytesSent, totalBytes);
				updateTransferManager(dataClassType, itemsSent, totalItems, bytesSent, totalBytes);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return someRemaining;
	}

	/**
	 * Writes the peer's counters straight into the manager fields that initSenderStateFromFile
	 * later reads to rebuild class progress. The put stores the same object under the same key.
	 */
	private void updateTransferManager(int dataClassType, int itemsSent, int totalItems, long bytesSent, long totalBytes) {
		DataManager manager = transferManagers == null ? null : transferManagers.get(dataClassType);
		if (manager != null) {
			manager.itemsTransferred = itemsSent;
			LOGGER.info(logTag, "updateTransferManager: set ["+dataClassType+"] manager.mClassItemsTotal="+totalItems);
			manager.classItemsTotal = totalItems;
			manager . bytesTransferred = bytesSent;
			manager . bytesProcessed = totalBytes;
			transferManagers.put(dataClassType, manager);
		} else {
			LOGGER.info(logTag, "updateTransferManager: no transfer manager to handle type:"+dataClassType);
		}
	}

	private void updateDataClassInfo(int dataClassType, int itemsSent, int totalItems, long bytesSent, long totalBytes) {
		DataClassInfo classInfo = dataClasses == null ? null : dataClasses.get(dataClassType);
		if (classInfo != null) {
			classInfo.setItemsSent(itemsSent);
			classInfo.setItemsTotal(totalItems);
			classInfo.setBytesSent(bytesSent);
			classInfo.setBytesTotal(totalBytes);
			dataClasses.put(dataClassType, classInfo);
		} else {
			LOGGER.info(logTag, "updateDataClassInfo: no local class to match type:"+dataClassType);							
		}
	}

	/**
	 * Clears the selection bit even for a type with no local class, so such a type never counts as
	 * selected; selectedManagers must be non-null here.
	 */
	private void updateDataClassSelectionInfo(int dataClassType, boolean selected) {
		DataClassInfo classInfo = dataClasses == null ? null : dataClasses.get(dataClassType);
		if (classInfo != null) {
			classInfo.setSelected(selected);
			dataClasses.put(dataClassType, classInfo);
			selectedManagers.set(dataClassType, selected);
		} else {
			selectedManagers.set(dataClassType, false);				
			LOGGER.info(logTag, "updateDataClassSelectionInfo: no local class to match type:"+dataClassType);							
		}
	}

	/**
	 * getDataClasses reports only the remaining work of selected classes, while
	 * getDataClassesUnprocessed returns them as stored.
	 */
	public ArrayList<DataClassInfo> getDataClasses(boolean farSide, boolean smartSync) {
		return collectDataClasses(farSide, smartSync, true);
	}

	public ArrayList<DataClassInfo> getDataClassesUnprocessed(boolean farSide, boolean smartSync) {
		return collectDataClasses(farSide, smartSync, false);
	}
	
	/**
	 * Keeps the classes whose supported flag equals farSide and whose light flag equals smartSync;
	 * unselected matches are still added, only without adjustment. The copied map holds the same
	 * DataClassInfo objects as dataClasses, so removeProcessedData changes the shared entries too.
	 */
	private ArrayList<DataClassInfo> collectDataClasses(boolean farSide, boolean smartSync, boolean subtractProcessedData) {
		ArrayList<DataClassInfo> classInfo = new ArrayList<DataClassInfo>();
		if (dataClasses != null) {
			LinkedHashMap<Integer, DataClassInfo> classInfoMap = new LinkedHashMap<Integer, DataClassInfo>();
			classInfoMap.putAll(dataClasses);
			for (DataClassInfo info : classInfoMap.values()) {
				if (matchesDataClass(info, farSide, smartSync)) {
					if (selectedManagers.get(info.getType())) {
						if (subtractProcessedData) {
							info = removeProcessedData(info);
						}
						LOGGER.info(logTag, "JioBasePeerTransferActivity.getDataClasses: " +
								" "+info.getType()+" will add "+info.getItemsTotal()+","+info.getBytesTotal());						
					}
					classInfo.add(info);
				}
			}
		}
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.getDataClasses("+farSide+","+smartSync+","+subtractProcessedData+"): classes="+classInfo);
		LOGGER.debug(logTag, "JioBasePeerTransferActivity.getDataClasses("+farSide+","+smartSync+","+subtractProcessedData+"): after sDataClasses="+dataClasses);		
		return classInfo;
	}

	/**
	 * Turns a class into its remaining work by taking the sent counts out of the totals. Example:
	 * 100 items with 40 sent and 5000 bytes with 2000 sent become 60 items and 3000 bytes, both
	 * with 0 sent. Running it again changes nothing, because nothing is marked sent after the
	 * first run.
	 */
	private DataClassInfo removeProcessedData(DataClassInfo info) {
		LOGGER.debug(logTag, "removeProcessedData: original dataClass="+info);
		int countRemaining = info.getItemsTotal() - info.getItemsSent();
		long bytesRemaining = info.getBytesTotal() - info.getBytesSent();

		info.setItemsSent(0);			
		info.setItemsTotal(countRemaining);
		info.setBytesSent(0L);
		long byteCount = bytesRemaining;
		info.setBytesTotal(byteCount);
		LOGGER.debug(logTag, "removeProcessedData: updated dataClass="+info);
		return info;
	}

	private boolean matchesDataClass(DataClassInfo classInfo, boolean farSide, boolean smartSync) {
		return classInfo.isSupported() == farSide && classInfo.isLight() == smartSync;
	}

	/**
	 * Returns null for any type not listed. Types 6 and 20 both get a CalendarTransferManager.
	 */
	private DataManager createTransferManager(int dataType) {
		DataManager manager = null;
		switch (dataType) {
		case 3:
			manager = new ContactTransferManager();
			break;
		case 5:
			manager = new ReminderManager();
			break;
		case 6:
			manager = new CalendarTransferManager();
			break;
		case 7:
			manager = new DocumentDataManager();
			break;
		case 8:
			manager = new JioMessageManager();
			break;
		case 9:
			manager = new CallLogManager();
			break;
		case 10:
			manager = new SettingsManager();
			break;
		case 11:
			manager = new JioAppManager();
			break;
		case 12:
			manager = new JioAudioManager();
			break;
		case 13:
			manager = new JioPhotoManager();
			break;
		case 14:
			manager = new VideoManager();
			break;
		case 20:
			manager = new CalendarTransferManager();
			break;
		default:
			break;
		}
		return manager;
	}

	/**
	 * The listener callbacks from here to onDataClassToggled do nothing beyond logging; subclasses
	 * override the ones they need.
	 */
	@Override
	public void transferInfo(int type, String info) {
		// do nothing
	}

	@Override
	public void transferClassItemProgress(int dataType, int itemCount) {
		LOGGER.debug(logTag, "transferClassItemProgress("+dataType+","+itemCount+") IGNORING");		
	}

	@Override
	public void transferClassByteProgress(int dataType, long byteProgress) {
		LOGGER.debug(logTag, "transferClassByteProgress("+dataType+","+byteProgress+") IGNORING");				
	}

	@Override
	public void transferCompleteForFile(int dataType, long byteCount) {
		LOGGER.debug(logTag, "transferCompleteForFile("+dataType+","+byteCount+") IGNORING");		
	}

	@Override
	public void transferCompleteForDataClass(int dataType, int itemCount) {
		LOGGER.debug(logTag, "transferCompleteForDataClass("+dataType+","+itemCount+") IGNORING");						
	}

	@Override
	public void setupProgress(JioProgressSetupObject jioProgressSetupObject) {
	}

	@Override
	public void onClassDefinitionsExchanged() {
		// do nothing
	}

	@Override
	public void onShowScreen(int screenId) {
		// do nothing
	}

	@Override
	public void onTransferCompleted() {
		// do nothing
	}

	@Override
	public void onTransferCancelled() {
		// do nothing
	}

	public void onDataClassToggled(DataClassCheckBox checkBox) {
		// do nothing
	}

	/**
	 * Back never leaves the screen directly. It always shows the cancel dialog, and the superclass
	 * handler is not called.
	 */
	@Override
	public void onBackPressed() {
		LOGGER.info(logTag, "onBackPressed: mTransferLogServiceConnected? "+transferLogServiceConnected);
		showTransferCancelDialog();
	}

	/**
	 * Goes to the report screen only when the log service is connected; otherwise it calls
	 * gotoActivityRestart.
	 */
	protected void finishTransferFlow() {
		if (transferLogServiceConnected) {
			gotoLogPostingScreen();
		} else {
			gotoActivityRestart();
		}
	}

	protected void handleTransferLogServiceConnection() {		
		LOGGER.debug(logTag, "handleTransferLogServiceConnection" );
	}

	/**
	 * Returns true when a switch is already under way, or on KitKat and later when this app is not
	 * the default SMS app. In that second case it stores the current default package under
	 * DEFAULT_SMS_APP and posts the switch request to the main handler. Before KitKat it returns
	 * false and does nothing.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	protected boolean setDefaultMessagingApp() {
		boolean required = false;
		LOGGER.debug(logTag, "setDefaultMessagingApp: mCheckingDefaultMessagingApp? "+checkingDefaultMessagingApp);
		if (checkingDefaultMessagingApp) {
			required = true;
		} else  {
			LOGGER.debug(logTag, "setDefaultMessagingApp: Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {			
				String packageName = getPackageName();			
				String appPackage = Telephony.Sms.getDefaultSmsPackage(this);
				boolean weAreDefaultApp = packageName.equals(appPackage);
				LOGGER.debug(logTag, "setDefaultMessagingApp: the default sms package is " + appPackage + ", we are "
						+ getPackageName() + " ? .. we are "+(weAreDefaultApp?"":"not ")+" the default messaging app");

				if (!weAreDefaultApp) {
					required = true;
					checkingDefaultMessagingApp = true;
					// The previous default is stored before the request is posted, because after a
					// switch getDefaultSmsPackage would name this app instead;
					// resetDefaultMessagingApp reads it back.
					JioSwitchApplication.setStringPreference("com.zenlerio.jio.jioswitch.DEFAULT_SMS_APP", appPackage);
					mainHandler.post(new SetDefaultMessagingAppTask(this, packageName));
				} else {
					checkingDefaultMessagingApp = false;
				}	
			}
		}
		return required;
	}

	/**
	 * Does nothing while a switch is under way. Otherwise, on KitKat and later, if this app is
	 * still the default, it posts a request to restore the package that setDefaultMessagingApp
	 * stored, which is null when none was stored. ResetDefaultMessagingAppTask then runs on a new
	 * thread whenever the first check passes, including before KitKat.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	protected void resetDefaultMessagingApp() {
		if (!checkingDefaultMessagingApp) {			
			LOGGER.info(logTag, "resetDefaultMessagingApp: Build.VERSION.SDK_INT? "+Build.VERSION.SDK_INT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				String appPackage = Telephony.Sms.getDefaultSmsPackage(this);	        
				boolean weAreDefaultApp = getPackageName().equals(appPackage);
				LOGGER.info(logTag, "resetDefaultMessagingApp: the default sms package is " + appPackage + ", we are " + getPackageName() + " ? " + weAreDefaultApp);
				if (weAreDefaultApp) {
					String oldDefaultApp = JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.DEFAULT_SMS_APP", null);
					LOGGER.debug(logTag, "resetDefaultMessagingApp: old default messaging app was "+oldDefaultApp);
					checkingDefaultMessagingApp = true;

					mainHandler.post(new RequestDefaultMessagingAppTask(this, oldDefaultApp));
				} else {
					checkingDefaultMessagingApp = false;
				}
			}

			ResetDefaultMessagingAppTask task = new ResetDefaultMessagingAppTask(this);
			(new Thread(task)).start();
		}
	}

	/**
	 * Clears the in-progress flag first, so the retry or reset below can start a new request.
	 * isTransferInterrupted also refreshes connection state and may remove the interruption
	 * preference. For request 10, a failed switch is retried unless the transfer was interrupted;
	 * otherwise this activity becomes the listener of the type 8 manager, which must exist. For
	 * request 11, the reset runs again when isSetAsDefaultResult holds and the transfer was not
	 * interrupted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		checkingDefaultMessagingApp = false;
		boolean transferInterrupted = isTransferInterrupted();
		LOGGER.info(logTag, "JioBasePeerTransferActivity.onActivityResult("+requestCode+","+resultCode+","+intent+") transferInterrupted? "+transferInterrupted);
		switch (requestCode) {
		case 10:          
			if (!transferInterrupted && needsDefaultAppRetry(resultCode)) {
				LOGGER.info(logTag, "JioBasePeerTransferActivity.onActivityResult("+requestCode+","+resultCode+","+intent+
						") we returned from dialog, but are still not the default messaging app");		
				setDefaultMessagingApp();
			} else {
				transferManagers.get(8).setListener(this);
			}
			break;
		case 11:
			if (!transferInterrupted && isSetAsDefaultResult(resultCode)) {
				resetDefaultMessagingApp();
			}
			break;
		}
	}

	/**
	 * On KitKat the outcome is judged by reading the default SMS package again; from Lollipop on,
	 * any result other than RESULT_OK counts as failure. Below KitKat the answer is always false.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	private boolean needsDefaultAppRetry(int resultCode) {
		return (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !isDefaultMessagingApp()) || 
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && resultCode != Activity.RESULT_OK); 
	}

	/**
	 * Built like needsDefaultAppRetry, except that on KitKat it is true while this app is still
	 * the default; from Lollipop on it is likewise true for any result that is not RESULT_OK.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	private boolean isSetAsDefaultResult(int resultCode) {
		LOGGER.info(logTag, "setAsDefault: resultCode="+resultCode);
		return (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && isDefaultMessagingApp()) || 
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && resultCode != Activity.RESULT_OK); 
	}

	/**
	 * Uses Telephony.Sms.getDefaultSmsPackage, which exists only from KitKat on; both callers
	 * check the version before reaching it.
	 */
	@SuppressLint("NewApi")
	private boolean isDefaultMessagingApp() {
		String packageName = getPackageName();
		String appPackage = Telephony.Sms.getDefaultSmsPackage(this);
		boolean defaultMessagingApp = packageName.equals(appPackage);
		return defaultMessagingApp;
	}
	
	@Override
	public void onButtonClicked(Button button) {
		super.onButtonClicked(button);
	}
	
	/**
	 * Writes obj with Java serialization to an app-private file, replacing any earlier content
	 * under that name. The close inside try flushes the buffered bytes before DONE is logged.
	 * Failures are logged and swallowed, so the caller gets no signal that nothing was written.
	 * The finally block closes each stream that was opened and ignores close errors.
	 */
	void saveObjToFile(String name, Object obj) {
		LOGGER.debug(logTag, "saveObjToFile: "+name+" of type "+(obj==null? "-" : obj.getClass().getName()));
		ObjectOutputStream oos = null;FileOutputStream fileOutputStream = null; BufferedOutputStream bufferedOutputStream = null;
		try {
			fileOutputStream = openFileOutput(name, Context.MODE_PRIVATE);				
			bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
			oos = new ObjectOutputStream(bufferedOutputStream);
			oos.writeObject(obj);
			oos.close();		       
			LOGGER.info(logTag, "saveObjToFile: "+name+" DONE");
		} catch(RuntimeException re) {								
			LOGGER.debug(logTag, "retrieveObjFromFile: permission required? "+re.toString());
			re.printStackTrace();			
		} catch (Exception ex) { // catch the IO Exceptions
			LOGGER.info(logTag, "saveObjToFile: EXCEPTION "+ex.toString());
			LOGGER.info(logTag, "saveObjToFile: EXCEPTION "+name+" of type "+(obj==null? "-" : obj.getClass().getName()));
			LOGGER.info(logTag, "saveObjToFile: EXCEPTION "+obj);
			ex.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.close();			
				} catch (IOException ex) {
					// ignore
				}
			}
			if (bufferedOutputStream != null) {
				try {
					bufferedOutputStream.close();			
				} catch (IOException ex) {
					// ignore
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();					
				} catch (IOException ex) {
					// ignore
				}
			}
		}
	}

	/**
	 * Returns the deserialized object, or null when the file is missing or reading fails for any
	 * reason; the restore methods treat null as no saved state. The callers cast the result, so
	 * the file must hold what freezeState produced.
	 */
	private Object readObjectFromFile(String name) {
		Object obj = null;
		ObjectInputStream objectInputStream = null; FileInputStream fis = null; BufferedInputStream bis = null;
		try {
			fis = openFileInput(name);
			bis = new BufferedInputStream(fis);
			objectInputStream = new ObjectInputStream(bis);
			obj = objectInputStream.readObject();
		} catch(FileNotFoundException fnf) {
			LOGGER.debug(logTag, "retrieveObjFromFile: file not found: "+fnf.toString());
		} catch(RuntimeException re) {								
			LOGGER.debug(logTag, "retrieveObjFromFile: permission required? "+re.toString());
		} catch (Exception ex) { // catch the IO Exceptions
			LOGGER.debug(logTag, "retrieveObjFromFile: exception: "+ex.toString());
			ex.printStackTrace();
		} finally {
			if (objectInputStream != null) {
				try {
					objectInputStream.close();			
				} catch (IOException ex) {
					// ignore
				}
			}
			if (bis != null) {
				try {
					bis.close();			
				} catch (IOException ex) {
					// ignore
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
					// ignore
				}
			}
		}
		return obj; 
	}
}
