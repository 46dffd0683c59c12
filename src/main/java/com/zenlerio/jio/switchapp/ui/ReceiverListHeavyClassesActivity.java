/*
 * Drives the receiver side of the heavy (media) stage of a peer transfer. onCreate adds a
 * DataClassListFragment built by getCurrentFragment(), and onStart points each DataManager in
 * transferManagers at this activity. onResume either routes to a cancel or break UI, or registers
 * replication-client listeners through setupViews(). loadData() removes those listeners, from
 * onPause when finishing and from onDestroy. Client callbacks drive navigation: setupProgress()
 * with transfer type 1 starts a PrepareToReceiveTask thread aimed at
 * ReceiverTransferHeavyClassesActivity, onShowScreen(2) ends the flow as skipped, and
 * onTransferCancelled() ends or defers it.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.zenlerio.jio.jiocore.JioClassDefinitions;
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
 * Receiver screen that lists the heavy (media) data classes of a transfer.
 */
public class ReceiverListHeavyClassesActivity extends BasePeerTransferActivity implements ExitDialogListener, HotspotFailureListener, CancelTransferListener, OnButtonPressedListener {

	/**
	 * Logger
	 */
	final static Logger log = Logger.getInstance();

	public ReceiverListHeavyClassesActivity() {
		super("ReceiverListHeavyClassesActivity");
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		log.info("ReceiverListHeavyClassesActivity", "onCreate");

		// The Wi-Fi lock is taken only when this device is not running the hotspot, but
		// onDestroy() calls releaseWifiLock() in either case.
		if (!isHotspotEnabled()) {
			JioSwitchApplication.acquireWifiLock();
		}

		showTransferNotification(this.getClass());

		log.info("ReceiverListHeavyClassesActivity", "onCreate: DON'T initTransferStateFromFile");

		// A restored activity may already hold a fragment in the container, so a new one is added
		// only when the container is empty; this avoids stacking a second copy.
		final android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

		if (frag == null) {
			// The transaction goes on the back stack, so the first Back press pops this fragment
			// before the activity itself is affected.
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, getCurrentFragment()).addToBackStack(null).commit();
		}

		log.debug("ReceiverListHeavyClassesActivity", "onCreate: mCheckingDefaultMessagingApp=" + checkingDefaultMessagingApp);
		resetDefaultMessagingApp();

		// When the discovery service is not in use, every connection held by the replication
		// client is dropped as this screen is created.
		if (!isUsingDiscoveryService()) {
			log.info("ReceiverListHeavyClassesActivity", "onCreate: createFTM");
			JioReplicationClient.getInstance().disconnectAll();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		log.info("ReceiverListHeavyClassesActivity", "onStart");
		// isTransferring becomes true only when transferManagers exists; with a null map, the
		// managers are left alone and the flag keeps its value.
		if (transferManagers != null) {
			isTransferring = true;
			for (final DataManager dataManager : transferManagers.values()) {
				log.debug("ReceiverListHeavyClassesActivity", "onStart: before reset dataManager=" + dataManager.getStatusString() + ", listener=" + dataManager.listener);
				// Each manager is reset and then given this activity as listener, so its callbacks
				// reach the screen now in front rather than the one that created it.
				dataManager.resetTransfer();
				dataManager.setListener(this);
				log.debug("ReceiverListHeavyClassesActivity", "onStart: after reset dataManager=" + dataManager.getStatusString() + ", listener=" + this);
				// Each manager is expected to be stored under its own data type, so this put
				// replaces the existing entry while values() is being iterated.
				transferManagers.put(dataManager.getDataType(), dataManager);
			}
		}
		log.info("ReceiverListHeavyClassesActivity", "onStart: now sTransferManagers=" + transferManagers);
	}

	@Override
	protected void onResume() {
		super.onResume();
		log.debug("ReceiverListHeavyClassesActivity", "onResume: add listeners - add in onCreate?");

		// The checks run in a fixed order: cancellation wins over a hotspot loss, which wins over
		// an interrupted transfer. Listeners are registered and the fragment refreshed only when
		// none of them holds.
		if (isTransferCancelled()) {
			log.info("ReceiverListHeavyClassesActivity", "onResume: transfer was cancelled");
			finishTransferFlow();
		} else if (isHotspotInterrupted()) {
			log.warn("ReceiverListHeavyClassesActivity", "onResume: hotspot was lost");
			updateUiForHotspotBreak();
		} else if (isTransferInterrupted()) {
			log.warn("ReceiverListHeavyClassesActivity", "onResume: transfer was interrupted");
			updateUiForTransferBreak();
		} else {
			setupViews();
			updateFragment();
		}

		// This runs after every branch, so the progress notification posted by onPause is
		// removed.
		cancelTransferNotification();
	}

	@Override
	protected void onPause() {
		super.onPause();
		log.info("ReceiverListHeavyClassesActivity", "onPause: isFinishing? " + isFinishing());

		// A pause that is not a finish posts notification id 3, which onResume removes. A
		// finishing pause removes the listeners here, and onDestroy calls loadData() a second
		// time.
		if (!isFinishing()) {
			notificationManager.notify(3, notificationBuilder.build());
		} else {
			loadData();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		JioSwitchApplication.releaseWifiLock();
		loadData();
	}

	@Override
	protected android.support.v4.app.Fragment getCurrentFragment() {
		// The second argument is false here and true in the light list screen; the first selects
		// supported (true) or unsupported (false) classes.
		final ArrayList<DataClassInfo> supportedDataClassArrayList = getDataClasses(true, false);
		log.debug("ReceiverListHeavyClassesActivity", "createFragment: supportedDataClassArrayList=" + supportedDataClassArrayList);
		final ArrayList<DataClassInfo> notSupportedDataClassArrayList = getDataClasses(false, false);
		log.debug("ReceiverListHeavyClassesActivity", "createFragment: notSupportedDataClassArrayList=" + notSupportedDataClassArrayList);

		log.debug("ReceiverListHeavyClassesActivity", "createFragment: peerDevice=" + remoteDevice);
		final Bundle args = new Bundle();
		// A null remoteDevice gives an empty group name. transfer_class is 1 here, against 0 on
		// the light screen, and both totals are passed as zero.
		args.putString("com.zenlerio.jio.jioswitch.target_group_name", (remoteDevice == null ? "" : remoteDevice.getDisplayName()));
		args.putInt("com.zenlerio.jio.jioswitch.transfer_type", 1);
		args.putInt("com.zenlerio.jio.jioswitch.transfer_class", 1);
		args.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", 0);
		args.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", 0);
		args.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", supportedDataClassArrayList);
		args.putParcelableArrayList("com.zenlerio.jio.jioswitch.non_transferable_data_classes", notSupportedDataClassArrayList);
		return DataClassListFragment.newInstance(args);
	}

	@Override
	protected void handleNetworkChange() {
		// Only logs the network flags; this screen takes no action on a network change.
		log.warn("ReceiverListHeavyClassesActivity", "handleNetworkConnectionChange: is the activity visible? " + isVisible + ", is on wifi? " + onWifi + ", is on box? " + onBox + ", is on hotspot? " + onHotspot + ", is transferring? " + isTransferring);
	}

	/**
	 * Registers the replication client listeners and the hotspot or connection receiver.
	 */
	@Override
	protected void setupViews() {
		log.debug("ReceiverListHeavyClassesActivity", "addListeners sHotspotSupported? " + hotspotSupported + ", transfer type: " + transferType);
		final JioReplicationClient client = JioReplicationClient.getInstance();
		// Both listeners are set to this activity and are undone by the matching unset calls in
		// loadData().
		client.setClientListener(this);
		client.setDeviceDiscoveryListener(this);
		// hotspotSupported chooses which receiver is registered, but loadData() unregisters both
		// kinds whatever was chosen.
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
		final JioReplicationClient client = JioReplicationClient.getInstance();
		client.unsetDeviceDiscoveryListener(this);
		client.unsetClientListener(this);
		unregisterConnectionListener();
		unregisterWifiApReceiver();
	}

	/**
	 * Called once the class definitions have been exchanged; handles them on a new thread
	 * unless only light classes are involved.
	 */
	@Override
	public void onClassDefinitionsExchanged() {
		log.info("ReceiverListHeavyClassesActivity", "didReceiveExchangeClassDefinitions" + " light classes? " + JioClassDefinitions.getInstance().isLight());
		// Light class definitions need nothing on this screen; only heavy ones start the exchange
		// task, on its own thread.
		if (!JioClassDefinitions.getInstance().isLight()) {
			final ExchangeClassDefinitionsTask task = new ExchangeClassDefinitionsTask(this);
			new Thread(task).start();
		}
	}

	/**
	 * Handles the sender's prepare-to-receive message; only a heavy class transfer moves on
	 * to the heavy transfer screen.
	 */
	@Override
	public void setupProgress(final JioProgressSetupObject jsonObject) {
		log.info("ReceiverListHeavyClassesActivity", "didReceivePrepareToReceive: ProgressSetup jsonObject=" + jsonObject.toJsonString());

		// Only transfer type 1 moves on; any other value is logged and otherwise ignored.
		if (jsonObject.getTransferType() != 1) {
			log.warn("ReceiverListHeavyClassesActivity", "didReceivePrepareToReceive: received a prepare call for light data!!");
		} else {
			final Intent intent = new Intent(this, ReceiverTransferHeavyClassesActivity.class);
			final PrepareToReceiveTask task = new PrepareToReceiveTask(this, jsonObject, intent);
			new Thread(task).start();
		}
	}

	/**
	 * Handles the sender's show-screen request; screen 2 means the heavy classes were skipped.
	 */
	@Override
	public void onShowScreen(final int screen) {
		log.debug("ReceiverListHeavyClassesActivity", "didReceiveShowScreen(" + screen + ")");

		if (screen == 2) {
			// The skipped list names Applications only when the peer is Android.
			final String msg = "Skipped " + (JioClassDefinitions.getInstance().isPeerAndroid() ? "Photos, Videos, Music and Applications." : "Photos, Videos and Music.");
			addComment(msg);
			// isTransferring is cleared before the log is finalised, so a later cancel callback
			// does not add a second comment.
			isTransferring = false;
			finaliseTransferLog();
			finishTransferFlow();
		}
	}

	/**
	 * Called when the peer cancels the transfer.
	 */
	@Override
	public void onTransferCancelled() {
		log.debug("ReceiverListHeavyClassesActivity", "didReceiveTransferCancel() mIsTransferring: " + isTransferring);
		// The comment is added only while a transfer is in progress, and the flag is cleared right
		// after. A repeated cancel callback therefore finalises the log again but comments only
		// once.
		if (isTransferring) {
			addComment("Cancelled media transfer.");
		}
		isTransferring = false;
		cancelTransferNotification();
		finaliseTransferLog();
		if (isUiValid()) {
			finishTransferFlow();
		} else {
			// When the UI cannot be updated, only cancelPending is set and the cancel screen is
			// not shown.
			cancelPending = true;
		}
	}

	@Override
	public void onError(final int error) {
		log.warn("ReceiverListHeavyClassesActivity", "Transfer Error #" + error);

		// Only positive error codes post a ReceiverRefreshTask to mainHandler; zero and negative
		// codes are just logged.
		if (error > 0) {
			mainHandler.post(new ReceiverRefreshTask(this));
		}

	}

	@Override
	public void onButtonClicked(final Button button) {
		log.debug("ReceiverListHeavyClassesActivity", "onButtonPressed(" + button + ")");

		// getButtonTag() yields the string resource id of the pressed button. Unlisted tags fall
		// through to the base class, and the two "no" or "continue" answers do nothing.
		switch (getButtonTag(button)) {
		case R.string.button_cancel:
			//ask user if they really want to cancel the transfer?
			log.debug("ReceiverListHeavyClassesActivity", "ask user if they really want to cancel the transfer?");
			showTransferCancelDialog();
			break;

		// Broken transfer and connection loss do not call signalSenderToCancel(). Hotspot failure, exit
		// and the cancel confirmation do.
		case R.string.dialog_broken_transfer_ok_button:
			addComment("Break during media transfer.");
			finaliseTransferLog();
			cancelTransferNotification();
			gotoActivityRestart();
			break;

		case R.string.dialog_connection_loss_ok_button:
			addComment("Connection lost during media transfer.");
			finaliseTransferLog();
			cancelTransferNotification();
			gotoConnectionControl();
			break;

		case R.string.dialog_hotspot_failure_button:
			addComment("Hotsport failure during media transfer.");
			signalSenderToCancel();
			finaliseTransferLog();
			cancelTransferNotification();
			log.debug("ReceiverListHeavyClassesActivity", "onButtonPressed: dialog_hotspot_failure_button");
			gotoActivityRestart();
			break;

		case R.string.exit_confirm_yes:
			addComment("User exited during media transfer.");
			signalSenderToCancel();
			finaliseTransferLog();
			cancelTransferNotification();
			exitApp();
			break;

		case R.string.exit_confirm_no:
			//don't exit
			break;

		// Confirming the cancel tells the sender first, then finalises the log, removes the
		// notification and ends the flow.
		case R.string.dialog_cancel_transfer_cancel_button:
			log.debug("ReceiverListHeavyClassesActivity", "cancel transfer");
			addComment("Cancelled media transfer.");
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

}
