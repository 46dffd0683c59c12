/*
 * Runs the sender-side screen where the user picks the light data classes to send to a peer
 * device. onCreate takes a Wi-Fi lock when no hotspot is enabled and turns on the please-wait
 * state. onResume either handles an earlier cancel, hotspot loss or transfer break, or it
 * registers with JioReplicationClient through setupViews and may offer to resume. Choices from
 * buttons and dialogs arrive in onButtonClicked, which starts, skips, resumes, restarts or cancels
 * the transfer. Skip and resume send progress 1 and move to SenderListHeavyClassesActivity, while
 * start hands an intent for SenderTransferLightClassesActivity to a runnable on a new thread.
 * getProgressSetup turns the current data classes into the progress-setup JSON.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.zenlerio.jio.jiocore.JioClassDefinitions;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.DataClassInfo;
import com.zenlerio.jio.switchapp.ui.elements.DataClassCheckBox;
import com.zenlerio.jio.switchapp.ui.transfer.CancelTransferListener;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassListFragment;
import com.zenlerio.jio.switchapp.ui.transfer.ExitDialogListener;
import com.zenlerio.jio.switchapp.ui.transfer.HotspotFailureListener;
import com.zenlerio.jio.switchapp.ui.transfer.OnButtonPressedListener;
import com.zenlerio.jio.switchapp.ui.transfer.ResumeConfirmDialogFragment;
import com.zenlerio.jio.switchapp.ui.transfer.ResumeConfirmListener;
import com.zenlerio.jio.switchapp.utils.GoogleAnalyticsHelper;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buttons from the exit, hotspot-failure, resume-confirm and cancel-transfer dialogs all come back
 * through onButtonClicked, told apart by the string resource tag on each button.
 */
public class SenderListLightClassesActivity extends BasePeerTransferActivity implements ExitDialogListener,
		HotspotFailureListener, ResumeConfirmListener, CancelTransferListener, OnButtonPressedListener {

    static final Logger LOGGER = Logger.getInstance();
    /**
     * Shared analytics helper, used here only to record presses of the send and skip buttons.
     */
    private final static GoogleAnalyticsHelper ANNOUNCER = GoogleAnalyticsHelper.getInstance();

    public SenderListLightClassesActivity() {
        super("SenderListLightClassesActivity");
    }

    @Override
    protected Fragment getCurrentFragment() {
        // Both lists are built with the same second argument, and the first argument picks which
        // one each call returns: the true list goes under the transferable key and the false list
        // under the non-transferable key.
        ArrayList<DataClassInfo> supportedDataClassArrayList = getDataClasses(true, true);
        ArrayList<DataClassInfo> notSupportedDataClassArrayList = getDataClasses(false, true);

        LOGGER.debug("SenderListLightClassesActivity", "createFragment: supportedDataClassArrayList=" + supportedDataClassArrayList);
        LOGGER.debug("SenderListLightClassesActivity", "createFragment: notSupportedDataClassArrayList=" + notSupportedDataClassArrayList);


        Bundle args = new Bundle();
        // With no remoteDevice the fragment still gets defined values: an empty group name and
        // AllJoyn marked unusable.
        args.putString("com.zenlerio.jio.jioswitch.target_group_name", remoteDevice == null ? "" : remoteDevice.getDisplayName());
        args.putBoolean("com.zenlerio.jio.jioswitch.target_device_supports_alljoyn", remoteDevice == null ? false : remoteDevice.isAllJoynUsable());
        args.putInt("com.zenlerio.jio.jioswitch.transfer_type", 0);
        args.putInt("com.zenlerio.jio.jioswitch.transfer_class", 0);

        // The item count comes from the current totalItemsToTransfer, while the byte total is
        // always 0 on this screen.
        args.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalItemsToTransfer);
        args.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", 0);
        args.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", supportedDataClassArrayList);
        args.putParcelableArrayList("com.zenlerio.jio.jioswitch.non_transferable_data_classes", notSupportedDataClassArrayList);

        return DataClassListFragment.newInstance(args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lock is taken only when no hotspot is enabled, but onDestroy releases it in every
        // case.
        if (!isHotspotEnabled()) {
            JioSwitchApplication.acquireWifiLock();
        }
        startLogging();
        showTransferNotification(getClass());
        // The current time in milliseconds is the value handed to the please-wait calls, and each
        // turnOn or turnOff in this activity takes a new reading.
        long transferPleaseWaitTimeout = System.currentTimeMillis();
        LOGGER.debug("SenderListLightClassesActivity", "onCreate: turnOnPleaseWait: " + transferPleaseWaitTimeout);
        turnOnPleaseWait(transferPleaseWaitTimeout);
    }

    @Override
    protected void onResume() {
        LOGGER.debug("SenderListLightClassesActivity", "onResume");
        super.onResume();
        // The checks run in a fixed order: a cancel wins over a hotspot loss, and a hotspot loss
        // wins over a transfer break. Listeners are registered and the transfer state is set up
        // only when none of these apply.
        if (isTransferCancelled()) {
            LOGGER.debug("SenderListLightClassesActivity", "onResume: transfer was cancelled");
            finishTransferFlow();
        } else if (isHotspotInterrupted()) {
            LOGGER.info("SenderListLightClassesActivity", "onResume: hotspot was lost");
            updateUiForHotspotBreak();
        } else if (isTransferInterrupted()) {
            LOGGER.info("SenderListLightClassesActivity", "onResume: transfer was interrupted");
            updateUiForTransferBreak();
        } else {
            setupViews();
            cancelTransferNotification();
            // isTransferring is set before the state is set up so that a later onTransferCancelled
            // records a cancellation comment.
            isTransferring = true;
            LOGGER.debug("SenderListLightClassesActivity", "onResume: initTransferState");
            initTransferState(true, true);
            LOGGER.debug("SenderListLightClassesActivity", "onResume: initTransferState done?");
            boolean resume = isResumePossible();
            LOGGER.info("SenderListLightClassesActivity", "onResume: resumePossible? " + resume);
            // When a resume is possible, the wait state ends and the non-cancelable dialog is
            // shown. The answer comes back as dialog_transfer_resume_yes or _no, and
            // updateFragment runs whether or not a resume is possible.
            if (resume) {
                long transferPleaseWaitTimeout = System.currentTimeMillis();
                LOGGER.info("SenderListLightClassesActivity", "onResume: turnOffPleaseWait: " + transferPleaseWaitTimeout);
                turnOffPleaseWait(transferPleaseWaitTimeout);
                showResumeConfirmDialog();
            }
            updateFragment();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOGGER.info("SenderListLightClassesActivity", "onPause: isFinishing? " + isFinishing());
        // If the activity is only going to the background, notification 3 is posted again. When it
        // is finishing, loadData unregisters the replication client listeners and the connection
        // and Wi-Fi AP receivers that setupViews added.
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
    }

    /**
     * Asks the user whether the previous transfer should be resumed.
     */
    protected void showResumeConfirmDialog() {
        // show can throw IllegalStateException once the fragment manager has saved its state; in
        // that case the dialog is simply not shown. setCancelable(false) forces the user to answer
        // with one of the dialog buttons.
        try {
            ResumeConfirmDialogFragment dialog = new ResumeConfirmDialogFragment();
            dialog.show(getSupportFragmentManager(), "ResumeConfirmDialogFragment");
            dialog.setCancelable(false);
        } catch (IllegalStateException e) {
            // the dialog cannot be shown in the current state
        }
    }

    @Override
    public void onDataClassToggled(DataClassCheckBox item) {
        LOGGER.debug("SenderListLightClassesActivity", "onCheckboxClicked(" + item + ") checkbox is selected? " + item.isChecked());
        // The totals are recomputed before the checkbox runnable is posted to mainHandler, so the
        // runnable sees the updated totalItemsToTransfer and totalBytesToTransfer.
        updateSelectedSupportedLocalDataClasses();
        LOGGER.debug("SenderListLightClassesActivity", "onCheckboxClicked() mTotalItemsToTransfer=" + totalItemsToTransfer);
        LOGGER.debug("SenderListLightClassesActivity", "onCheckboxClicked() mTotalBytesToTransfer=" + totalBytesToTransfer);
        mainHandler.post(new SenderListLightCheckBoxRunnable(this, item));
    }

    @Override
    public void onClassDefinitionsExchanged() {
        JioClassDefinitions cache = JioClassDefinitions.getInstance();
        // Only a light class-definitions cache starts the exchange runnable, on a separate thread;
        // otherwise the callback does nothing.
        if (cache.isLight()) {
            SenderListLightExchangeRunnable ror = new SenderListLightExchangeRunnable(this);
            new Thread(ror).start();
        }
    }

    @Override
    public void onButtonClicked(Button button) {
        LOGGER.debug("SenderListLightClassesActivity", "onButtonPressed(" + button + ")");
        // Tags with no case here are passed to the base class handler.
        switch (getButtonTag(button)) {
            case R.string.transfer_start:
                updateUIForTransferStart();
                ANNOUNCER.trackEvent(getResources().getStringArray(R.array.lds_send_button), getApplicationContext());
                break;
            case R.string.transfer_skip_light:
                updateUIForTransferSkipped();
                ANNOUNCER.trackEvent(getResources().getStringArray(R.array.lds_skip_button), getApplicationContext());
                break;
            // Each branch that logs a comment adds it before finaliseTransferLog runs. On exit,
            // the peer is told to cancel only after the log is finalised and the notification is
            // removed.
            case R.string.exit_confirm_yes:
                addComment("User exit during data transfer");
                finaliseTransferLog();
                cancelTransferNotification();
                //signal other components to cancel

                LOGGER.info("SenderListLightClassesActivity", "signalReceiverToCancel EXIT");
                signalReceiverToCancel();
                LOGGER.info("SenderListLightClassesActivity", "exitApp EXIT");
                exitApp();
                break;
            case R.string.exit_confirm_no:
                LOGGER.info("SenderListLightClassesActivity", "continue transfer - do nothing, the transfer will continue");
                break;
            // Like exit_confirm_no, choosing to continue leaves all state as it is, and the
            // transfer keeps running.
            case R.string.dialog_cancel_transfer_continue_button:
                LOGGER.info("SenderListLightClassesActivity", "continue transfer - do nothing, the transfer will continue");
                break;
            case R.string.dialog_cancel_transfer_cancel_button:
                LOGGER.info("SenderListLightClassesActivity", "cancel transfer");
                addComment("Cancelled data transfer.");
                // Unlike the exit path, the cancel signal goes to the receiver before the log is
                // finalised, and the flow then ends with finishTransferFlow instead of exiting the
                // app.
                signalReceiverToCancel();
                finaliseTransferLog();
                cancelTransferNotification();
                LOGGER.info("SenderListLightClassesActivity", "onButtonPressed signalReceiverToCancel");
                finishTransferFlow();
                break;
            case R.string.dialog_connection_loss_ok_button:
                addComment("Connection lost during data transfer.");
                finaliseTransferLog();
                cancelTransferNotification();
                // A lost connection leads to connection control, while a broken transfer and a
                // hotspot failure both go to gotoActivityRestart.
                gotoConnectionControl();
                break;
            case R.string.dialog_broken_transfer_ok_button:
                addComment("Break during data transfer.");
                finaliseTransferLog();
                cancelTransferNotification();
                gotoActivityRestart();
                break;
            case R.string.dialog_hotspot_failure_button:
                addComment("HotSpot failed.");
                finaliseTransferLog();
                cancelTransferNotification();
                LOGGER.info("SenderListLightClassesActivity", "onButtonPressed: dialog_hotspot_failure_button");
                gotoActivityRestart();
                break;
            case R.string.dialog_transfer_resume_yes:
                updateUIForTransferResume();
                break;
            case R.string.dialog_transfer_resume_no:
                //setup for a restart
                updateUIForTransferRestart();
                break;
            case R.string.button_cancel:
                LOGGER.debug("SenderListLightClassesActivity", "ask user if they really want to cancel the transfer?");
                showTransferCancelDialog();
                break;
            default:
                super.onButtonClicked(button);
                break;
        }
    }

    @Override
    public void onTransferCancelled() {
        // The comment is added only while a transfer was running. Clearing the flag afterwards
        // means a second cancel notice adds no second comment.
        if (isTransferring) {
            addComment("Cancelled data transfer.");
        }
        isTransferring = false;
        finaliseTransferLog();
        cancelTransferNotification();
        long transferPleaseWaitTimeout = System.currentTimeMillis();
        LOGGER.info("SenderListLightClassesActivity", "didReceiveTransferCancel: turnOffPleaseWait: " + transferPleaseWaitTimeout);
        turnOffPleaseWait(transferPleaseWaitTimeout);
        if (isUiValid()) {
            finishTransferFlow();
        } else {
            // If the UI can't be finished now, the cancel is recorded in cancelPending instead of
            // being dropped.
            cancelPending = true;
        }
    }

    private void signalReceiverToCancel() {
        LOGGER.debug("SenderListLightClassesActivity", "signalReceiverToCancel");
        JioReplicationClient replicationClient = JioReplicationClient.getInstance();
        // The cancel is sent through the shared client instance, so it reaches whatever peer that
        // client is currently connected to.
        replicationClient.sendTransferCancel();
    }

    /**
     * Prepares the transfer and then starts it on a worker thread.
     */
    private void updateUIForTransferStart() {
        LOGGER.debug("SenderListLightClassesActivity", "updateUIForTransferStart");

        // setup for transfer
        clearTransferState();
        Intent ti = new Intent(this, SenderTransferLightClassesActivity.class);

        // do transfer
        SenderListLightTransferRunnable ltr = new SenderListLightTransferRunnable(this, ti);
        new Thread(ltr).start();
    }

    /*
     * Sending device is skipping the Light classes transfer, we'll show
     * the Heavy Classes UI in this case.
     *
     */
    private void updateUIForTransferSkipped() {
        LOGGER.debug("SenderListLightClassesActivity", "didReceiveShowScreen: updateUIForTransferSkipped");

        // setup for no transfer
        clearTransferState();
        // Skipping still runs clearTransferState, so the heavy-class screen starts from a prepared
        // state.
        addComment("Skipped Contacts, Messages, Call log, Calendar and Applications.");
        JioReplicationClient replicationClient = JioReplicationClient.getInstance();
        // Both the skip and resume paths report progress 1 to the peer before opening the
        // heavy-class screen.
        replicationClient.sendTransferProgress(1);

        // The intent extras this activity received are reused, or a new Bundle if there are none,
        // with the target label and peer device added on top.
        Bundle args = getIntentExtras();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("com.zenlerio.jio.jioswitch.target_device_label", remoteDevice == null ? "" : remoteDevice.getDisplayName());
        args.putParcelable("com.zenlerio.jio.jioswitch.target_device", peerDevice);
        Intent ti = new Intent(this, SenderListHeavyClassesActivity.class);
        ti.putExtras(args);

        long transferPleaseWaitTimeout = System.currentTimeMillis();
        LOGGER.info("SenderListLightClassesActivity", "updateUIForTransferSkipped: turnOffPleaseWait: " + transferPleaseWaitTimeout);
        // The wait state is turned off here. The resume path has no turnOff of its own because
        // onResume already turned it off before showing the confirm dialog.
        turnOffPleaseWait(transferPleaseWaitTimeout);
        startActivityIntent(ti, true);
    }

    /**
     * Resumes the transfer by showing the Heavy Classes UI.
     */
    private void updateUIForTransferResume() {

        LOGGER.debug("SenderListLightClassesActivity", "updateUIForTransferResume: mRemoteDevice=" + remoteDevice + ", label=" +
            (remoteDevice == null ? "" : remoteDevice.getDisplayName()));
        LOGGER.debug("SenderListLightClassesActivity", "updateUIForTransferResume: mAllJoynPeerDevice=" + peerDevice);

        addComment("Resumed transfer. ");
        JioReplicationClient replicationClient = JioReplicationClient.getInstance();
        replicationClient.sendTransferProgress(1);

        Bundle args = getIntentExtras();
        if (args == null) {
            args = new Bundle();
        }
        // The resume flag lets the heavy-class screen know it is continuing a previous transfer.
        // Unlike the skip path, clearTransferState is not called here.
        args.putBoolean("com.zenlerio.jio.jioswitch.transfer_resume", true);
        args.putString("com.zenlerio.jio.jioswitch.target_device_label", remoteDevice == null ? "" : remoteDevice.getDisplayName());
        args.putParcelable("com.zenlerio.jio.jioswitch.target_device", peerDevice);
        Intent ti = new Intent(this, SenderListHeavyClassesActivity.class);
        ti.putExtras(args);
        startActivityIntent(ti, true);
    }

    /*
     * The transfer is not resumed. We start again at the light stage
     * and send the class definitions again.
     */
    private void updateUIForTransferRestart() {
        LOGGER.info("SenderListLightClassesActivity", "updateUIForTransferRestart");

        // A restart clears the state, refreshes the list and sends the class definitions again. A
        // later onClassDefinitionsExchanged with a light cache then starts the exchange runnable
        // again.
        clearTransferState();
        LOGGER.info("SenderListLightClassesActivity", "updateUIForTransferRestart: updateFragment");
        updateFragment();
        LOGGER.info("SenderListLightClassesActivity", "updateUIForTransferRestart: sendClassDefinitions");
        sendClassDefinitions();
    }

    @Override
    public void onError(int errorCode) {
        LOGGER.info("SenderListLightClassesActivity", "Transfer Error #" + errorCode);
        // Only positive error codes change the UI; zero or negative codes are only logged.
        if (errorCode > 0) {
            long transferPleaseWaitTimeout = System.currentTimeMillis();
            LOGGER.info("SenderListLightClassesActivity", "handleTransferError: turnOffPleaseWait: " + transferPleaseWaitTimeout);
            turnOffPleaseWait(transferPleaseWaitTimeout);
            mainHandler.post(new SenderListLightUpdateRunnable(this));
        }
    }

    /**
     * Builds a JSON object with a fixed data.type and transfer type 0 and the current item count.
     * A class that is selected and has items goes to the transfer list. A supported class that is
     * unselected or has no items goes to the skip list. An unsupported class that is unselected or
     * empty goes to neither list. For example, selected with 5 items goes to transfer, selected
     * with 0 items and supported goes to skip.
     */
    final String getProgressSetup() {
        JSONObject root = new JSONObject();
        try {
            root.put("data.type", 101);
            root.put("data.count", this.totalItemsToTransfer);
            root.put("progress.setup.key.transfer.type", 0);
            // With a null dataClasses map, neither list key is written, and the JSON holds only
            // the three top-level values.
            if (dataClasses != null) {
                JSONArray transferList = new JSONArray();
                JSONArray skipList = new JSONArray();
                Collection<DataClassInfo> itemList = dataClasses.values();
                for (DataClassInfo item : itemList) {
                    JSONObject info = item.toJSONObject();
                    int count = item.getItemsTotal();
                    boolean isSelected = item.isSelected();
                    boolean isSupported = item.isSupported();
                    if (isSelected && count > 0) {
                        transferList.put(info);
                    } else if (isSupported) {
                        skipList.put(info);
                    }
                }
                root.put("progress.setup.key.list", transferList);
                root.put("progress.setup.key.skipped.list", skipList);
            }


            JioProgressSetupObject setupObject = new JioProgressSetupObject(root);
            LOGGER.debug("SenderListLightClassesActivity", "getProgressSetup: setupObject=" + setupObject.toJsonString());
            // Because of the short-circuit ||, updateNotTransferringLocalDataClasses runs only
            // when updateTotalsExpectedLocalDataClasses returns false.
            boolean resuming = updateTotalsExpectedLocalDataClasses(setupObject) || updateNotTransferringLocalDataClasses(setupObject);
            LOGGER.info("SenderListLightClassesActivity", "getProgressSetup: transfer is resuming? " + (resuming ? "YES" : "NO"));
        } catch (JSONException e) {
            LOGGER.info("SenderListLightClassesActivity", "getProgressSetup: problem creating progress setup: " + e.toString());
        }
        return root.toString();
    }

    @Override
    protected void setupViews() {
        LOGGER.debug("SenderListLightClassesActivity", "addListeners sHotspotSupported? " + hotspotSupported + ", transfer type: " + transferType);
        JioReplicationClient replicationClient = JioReplicationClient.getInstance();
        replicationClient.setClientListener(this);
        replicationClient.setDeviceDiscoveryListener(this);
        // Only one of the two receivers is registered, depending on hotspotSupported, but loadData
        // unregisters both without checking.
        if (hotspotSupported) {
            registerWifiApReceiver();
        } else {
            registerConnectionListener(true);
        }
    }

    @Override
    protected void loadData() {
        // Undoes setupViews: it removes this activity from both client listener slots and
        // unregisters the connection listener and the Wi-Fi AP receiver.
        JioReplicationClient replicationClient = JioReplicationClient.getInstance();
        replicationClient.unsetDeviceDiscoveryListener(this);
        replicationClient.unsetClientListener(this);
        unregisterConnectionListener();
        unregisterWifiApReceiver();
    }

}
