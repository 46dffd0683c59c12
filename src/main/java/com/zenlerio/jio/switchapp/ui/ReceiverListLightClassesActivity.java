/*
 * Drives the receiver side of the light data stage of a peer transfer, before the heavy list
 * screen. onCreate starts logging, shows the transfer notification, takes the Wi-Fi lock unless
 * this device runs the hotspot, and sets up transfer state. Lifecycle handling matches the heavy
 * list screen: managers are re-pointed in onStart, listeners are registered in setupViews() and
 * removed in loadData(). setupProgress() sends type 0 straight to
 * ReceiverTransferLightClassesActivity and any other type to the heavy transfer screen through a
 * thread. onShowScreen(1) resets state and starts a thread aimed at
 * ReceiverListHeavyClassesActivity.
 */
package com.zenlerio.jio.switchapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.managers.DataManager;
import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.DataClassInfo;
import com.zenlerio.jio.switchapp.ui.transfer.CancelTransferListener;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassListFragment;
import com.zenlerio.jio.switchapp.ui.transfer.ExitDialogListener;
import com.zenlerio.jio.switchapp.ui.transfer.HotspotFailureListener;
import com.zenlerio.jio.switchapp.ui.transfer.OnButtonPressedListener;

import java.util.ArrayList;

/**
 * Receiver screen that lists the light data classes of a transfer.
 */
public class ReceiverListLightClassesActivity extends BasePeerTransferActivity implements ExitDialogListener, HotspotFailureListener, CancelTransferListener, OnButtonPressedListener {

	/**
	 * Logger
	 */
	final static Logger log = Logger.getInstance();

	/**
	 * Indicator which holds whether HeavyData Screen is shown or not.
	 */
	boolean showingHeavyDataScreen;

	public ReceiverListLightClassesActivity() {
		super("ReceiverListLightClassesActivity");
	}

	@Override
	protected android.support.v4.app.Fragment getCurrentFragment() {

		// Both lists pass true as the second argument, where the heavy list passes false; the
		// first argument selects supported or unsupported classes.
		final ArrayList<DataClassInfo> supportedDataClassArrayList = getDataClasses(true, true);
		final ArrayList<DataClassInfo> notSupportedDataClassArrayList = getDataClasses(false, true);

		final Bundle args = new Bundle();
		args.putString("com.zenlerio.jio.jioswitch.target_group_name", (remoteDevice == null ? "" : remoteDevice.getDisplayName()));
		args.putInt("com.zenlerio.jio.jioswitch.transfer_type", 1);
		// transfer_class is 0 here against 1 on the heavy list; the group name is empty when
		// remoteDevice is null.
		args.putInt("com.zenlerio.jio.jioswitch.transfer_class", 0);
		args.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", 0);
		args.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", 0);
		args.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", supportedDataClassArrayList);
		args.putParcelableArrayList("com.zenlerio.jio.jioswitch.non_transferable_data_classes", notSupportedDataClassArrayList);

		return DataClassListFragment.newInstance(args);
	}

	@Override
	protected void handleNetworkChange() {
		// Only logs the network flags; no reaction to the change happens here.
		log.warn("ReceiverListLightClassesActivity", "handleNetworkConnectionChange: is the activity visible? " + isVisible + ", is on wifi? " + onWifi + ", is on box? " + onBox + ", is on hotspot? " + onHotspot + ", is transferring? " + isTransferring);
	}

	/**
	 * Called when the activity is being created.
	 * @param savedInstanceState Hold current state of data supplied by method onSaveInstanceState(Bundle) null if none exists.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The target id from the launching intent is read only to be logged.
		final String targetId = getIntent().getStringExtra("com.zenlerio.jio.jioswitch.target_device_id");
		log.warn("ReceiverListLightClassesActivity", "onCreate: target peerId=" + targetId + ", peer type? " + peerType + ", transfer type=" + transferType);

		// Only the light list screen calls startLogging(); the heavy list screen skips it.
		startLogging();

		showTransferNotification(this.getClass());

		if (!isHotspotEnabled()) {
			JioSwitchApplication.acquireWifiLock();
		}

		// The light screen starts with initTransferState(true, false). onShowScreen() calls it
		// again with (false, false) before moving to the heavy list.
		initTransferState(true, false);
		log.debug("ReceiverListLightClassesActivity", "onCreate: DONE");

	}

	@Override
	protected void onStart() {
		super.onStart();
		log.debug("ReceiverListLightClassesActivity", "onStart: sTransferManagers=" + transferManagers);
		// As on the heavy screen, isTransferring is set and each manager is reset and re-pointed
		// only when the map exists. The put replaces each manager's own entry while values() is
		// iterated.
		if (transferManagers != null) {
			isTransferring = true;
			for (final DataManager dataManager : transferManagers.values()) {
				dataManager.resetTransfer();
				dataManager.setListener(this);
				transferManagers.put(dataManager.getDataType(), dataManager);
			}
			log.info("ReceiverListLightClassesActivity", "onStart: sTransferManagers=" + transferManagers);
		}
		log.debug("ReceiverListLightClassesActivity", "onStart: DONE");
	}

	@Override
	public void onResume() {
		super.onResume();
		log.debug("ReceiverListLightClassesActivity", "onResume");
		log.debug("ReceiverListLightClassesActivity", "onResume: sTransferManagers=" + transferManagers);

		// Cancellation is checked before a hotspot loss, and that before a transfer break;
		// listeners and the fragment are set up only in the normal case.
		if (isTransferCancelled()) {
			log.info("ReceiverListLightClassesActivity", "onResume: transfer was cancelled");
			finishTransferFlow();
		} else if (isHotspotInterrupted()) {
			log.warn("ReceiverListLightClassesActivity", "onResume: hotspot was lost");
			updateUiForHotspotBreak();
		} else if (isTransferInterrupted()) {
			log.warn("ReceiverListLightClassesActivity", "onResume: transfer was interrupted");
			updateUiForTransferBreak();
		} else {
			setupViews();
			updateFragment();
		}

		// Runs after every branch, removing the notification that onPause posts under id 3.
		cancelTransferNotification();
		log.debug("ReceiverListLightClassesActivity", "onResume() DONE");
	}    

	@Override
	protected void onPause() {
		super.onPause();
		log.warn("ReceiverListLightClassesActivity", "onPause: isFinishing? " + isFinishing());

		// Id 3 is the same id the heavy list screen uses, so posting here replaces any
		// notification of that screen.
		if (!isFinishing()) {
			notificationManager.notify(3, notificationBuilder.build());
		} else {
			loadData();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		log.debug("ReceiverListLightClassesActivity", "onDestroy()");
		JioSwitchApplication.releaseWifiLock();
		loadData();
	}    

	/**
	 * Called once the class definitions have been exchanged; handles them on a new thread.
	 */
	@Override
	public void onClassDefinitionsExchanged() {
		// Unlike the heavy list, the task starts whatever the light flag of the class definitions;
		// showingHeavyDataScreen is only logged.
		log.info("ReceiverListLightClassesActivity", "didReceiveExchangeClassDefinitions: we should " + (showingHeavyDataScreen ? "" : "NOT ") + "be showing the heavy data screen");
		final LightExchangeClassDefinitionsTask task = new LightExchangeClassDefinitionsTask(this);
		new Thread(task).start();
	}

	/**
	 * Handles the sender's prepare-to-receive message and moves to the matching transfer screen.
	 */
	@Override
	public void setupProgress(final JioProgressSetupObject jsonObject) {
		log.debug("ReceiverListLightClassesActivity", "didReceivePrepareToReceive(" + jsonObject.toJsonString() + ")");
		// One timestamp is taken so that the log line and turnOffPleaseWait() see the same value.
		final long now = System.currentTimeMillis();
		log.warn("ReceiverListLightClassesActivity", "didReceivePrepareToReceive: turnOffPleaseWait [" + now + "]");
		turnOffPleaseWait(now);

		// Any non-zero type is handed to a LightPrepareToReceiveTask thread aimed at the heavy
		// transfer screen; type 0 is handled here on the calling thread.
		if (jsonObject.getTransferType() != 0) {
			log.debug("ReceiverListLightClassesActivity", "didReceivePrepareToReceive: THIS SHOULD BE RECEIVED BY LIST HEAVY CLASS - WE ARE RESUMING");
			final Intent intent = new Intent(this, ReceiverTransferHeavyClassesActivity.class);
			final LightPrepareToReceiveTask task = new LightPrepareToReceiveTask(this, jsonObject, intent);
			new Thread(task).start();
		} else {
			final Intent intent = new Intent(this, ReceiverTransferLightClassesActivity.class);

			final int totalCount = jsonObject.getCount();
			// The non-short-circuit | makes both updates always run. With ||, a true from
			// updateTotalsExpectedLocalDataClasses would skip
			// updateNotTransferringLocalDataClasses. The combined result is only logged.
			final boolean transferResuming = updateTotalsExpectedLocalDataClasses(jsonObject) | updateNotTransferringLocalDataClasses(jsonObject);
			log.warn("ReceiverListLightClassesActivity", "didReceivePrepareToReceive: transfer is resuming? " + (transferResuming ? "YES" : "NO"));

			// Existing intent extras are reused when present, so the values put below are added to
			// them or override same-named keys.
			Bundle extras = getIntentExtras();

			if (extras == null) {
				extras = new Bundle();
			}

			log.debug("ReceiverListLightClassesActivity", "didReceivePrepareToReceive: mAllJoynPeerDevice=" + peerDevice);
			log.debug("ReceiverListLightClassesActivity", "didReceivePrepareToReceive: mRemoteDevice=" + remoteDevice);

			// transfer_type is set to 1 on this light path, and the total comes from the count in
			// the setup object.
			extras.putInt("com.zenlerio.jio.jioswitch.transfer_type", 1);
			extras.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalCount);
			extras.putString("com.zenlerio.jio.jioswitch.target_device_label", (remoteDevice == null ? "" : remoteDevice.getDisplayName()));
			extras.putParcelable("com.zenlerio.jio.jioswitch.target_device", peerDevice);

			intent.putExtras(extras);

			log.debug("ReceiverListLightClassesActivity", "change to transfer light screen");

			startActivityIntent(intent, true);
		}
	}

	/**
	 * Handles the sender's show-screen request; screen 1 moves on to the heavy class list.
	 */
	@Override
	public void onShowScreen(final int screen) {
		log.warn("ReceiverListLightClassesActivity", "didReceiveShowScreen(" + screen + ")");
		if (screen == 1) {
			// The flag and the state reset are done on this thread before the task thread starts,
			// so the task sees the state from initTransferState(false, false).
			showingHeavyDataScreen = true;
			log.debug("ReceiverListLightClassesActivity", "didReceiveShowScreen: before sDataClasses=" + dataClasses);
			log.debug("ReceiverListLightClassesActivity", "didReceiveShowScreen: initLocalDataClasses");
			initTransferState(false, false);
			log.debug("ReceiverListLightClassesActivity", "didReceiveShowScreen: after sDataClasses=" + dataClasses);

			log.debug("ReceiverListLightClassesActivity", "didReceiveShowScreen: mRemoteDevice=" + remoteDevice);

			final Intent intent = new Intent(this, ReceiverListHeavyClassesActivity.class);

			final LightShowScreenTask task = new LightShowScreenTask(this, intent);
			new Thread(task).start();
		}
	}

	/**
	 * Called when the peer cancels the transfer.
	 */
	@Override
	public void onTransferCancelled() {
		log.debug("ReceiverListLightClassesActivity", "didReceiveTransferCancel() mIsTransferring: " + isTransferring);
		// The comment is added only during a transfer, and isTransferring is cleared afterwards,
		// so repeated cancel callbacks add it once.
		if (isTransferring) {
			addComment("Cancelled data transfer.");
		}
		isTransferring = false;

		cancelTransferNotification();
		finaliseTransferLog();
		log.debug("ReceiverListLightClassesActivity", "didReceiveTransferCancel() isUIValid? " + isUiValid());
		if (isUiValid()) {
			finishTransferFlow();
		} else {
			// When the UI cannot be updated, only cancelPending is set and the cancel screen is
			// not shown.
			cancelPending = true;
		}
	}    

	/**
	 * Logs a transfer error; for positive error codes a refresh task is posted to the main thread.
	 */
	@Override
	public void onError(final int error) {
		log.warn("ReceiverListLightClassesActivity", "Transfer Error #" + error);

		// Positive codes post a LightRefreshTask to mainHandler; zero and negative codes are only
		// logged.
		if (error > 0) {
			mainHandler.post(new LightRefreshTask(this));
		}
	}

	@Override
	public void onButtonClicked(final Button button) {
		log.debug("ReceiverListLightClassesActivity", "onButtonPressed(" + button + ")");

		// Unlisted button tags go to the base class; the exit "no" and cancel "continue" answers
		// leave the transfer running.
		switch (getButtonTag(button)) {
		case R.string.button_cancel:
			//ask user if they really want to cancel the transfer?
			log.debug("ReceiverListLightClassesActivity", "ask user if they really want to cancel the transfer?");
			showTransferCancelDialog();
			break;

		// Every exit path from a break, loss, hotspot failure or confirmed exit on this screen
		// calls resetDefaultMessagingApp(); the cancel-confirmation path does not.
		case R.string.dialog_broken_transfer_ok_button:
			log.debug("ReceiverListLightClassesActivity", "resetDefaultMessagingApp after break in transfer");
			resetDefaultMessagingApp();
			cancelTransferNotification();
			addComment("Break during data transfer.");
			finaliseTransferLog();
			gotoActivityRestart();
			break;

		case R.string.dialog_connection_loss_ok_button:
			addComment("Connection lost during data transfer.");
			log.debug("ReceiverListLightClassesActivity", "resetDefaultMessagingApp after connection loss ok");
			cancelTransferNotification();
			resetDefaultMessagingApp();
			finaliseTransferLog();
			gotoConnectionControl();
			break;

		// Here a hotspot failure does not call signalSenderToCancel(), while the heavy list screen
		// does.
		case R.string.dialog_hotspot_failure_button:
			log.warn("ReceiverListLightClassesActivity", "onButtonPressed: dialog_hotspot_failure_button");
			cancelTransferNotification();
			resetDefaultMessagingApp();
			addComment("HotSpot failed.");
			finaliseTransferLog();
			gotoActivityRestart();
			break;

		// A confirmed exit tells the sender to cancel before the log is finalised and the app
		// exits.
		case R.string.exit_confirm_yes:
			addComment("User exit during data transfer");
			log.debug("ReceiverListLightClassesActivity", "resetDefaultMessagingApp after exit confirmed");
			cancelTransferNotification();
			resetDefaultMessagingApp();
			signalSenderToCancel();
			finaliseTransferLog();
			exitApp();
			break;

		case R.string.exit_confirm_no:
			//don't exit
			break;

		// Confirming the cancel signals the sender, finalises the log, removes the notification
		// and ends the flow.
		case R.string.dialog_cancel_transfer_cancel_button:
			log.warn("ReceiverListLightClassesActivity", "cancel transfer");
			addComment("Cancelled data transfer.");
			signalSenderToCancel();
			finaliseTransferLog();
			cancelTransferNotification();
			finishTransferFlow();
			break;

		case R.string.dialog_cancel_transfer_continue_button:
			//don't cancel transfer
			break;

		default:
			super.onButtonClicked(button);
			break;
		}
	}

	/**
	 * Registers the replication client listeners and the hotspot or connection receiver.
	 */
	@Override
	protected void setupViews() {
		log.debug("ReceiverListLightClassesActivity", "addListeners sHotspotSupported? " + hotspotSupported + ", transfer type: " + transferType);

		final JioReplicationClient client = JioReplicationClient.getInstance();
		client.setClientListener(this);
		client.setDeviceDiscoveryListener(this);

		// hotspotSupported picks the Wi-Fi AP receiver or the connection listener; loadData()
		// later unregisters both.
		if (hotspotSupported) {
			registerWifiApReceiver();
		} else {
			registerConnectionListener(true);
		}
	}

	/**
	 * Removes the listeners and receivers registered in setupViews().
	 */
	@Override
	protected void loadData() {
		// Unregisters both receiver kinds whichever one setupViews() registered, and runs both
		// from a finishing onPause and from onDestroy.
		log.debug("ReceiverListLightClassesActivity", "clearListeners sHotspotSupported? " + hotspotSupported + ", transfer type: " + transferType);
		final JioReplicationClient client = JioReplicationClient.getInstance();
		client.unsetDeviceDiscoveryListener(this);
		client.unsetClientListener(this);
		unregisterConnectionListener();
		unregisterWifiApReceiver();
	}   

}
