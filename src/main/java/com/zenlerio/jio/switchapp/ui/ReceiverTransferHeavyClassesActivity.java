/*
 * Receiving-side activity that follows the transfer of the data classes still unprocessed when it
 * opens, counting files and bytes as they arrive and reflecting progress in a transfer fragment
 * and a progress notification. DataManager instances and the shared JioReplicationClient call back
 * into this activity, which updates its counters and posts numbered Message codes through
 * uiMessenger to a ReceiverTransferHeavyHandler built on this activity. onCreate fixes the totals
 * and attaches this activity as each manager's listener. onStart registers client listeners and
 * picks the complete, cancelled, skipped or resumed path, and onStop and onDestroy save state and
 * detach listeners. Button and dialog outcomes drive cancel, exit, reconnect and restart.
 */
package com.zenlerio.jio.switchapp.ui;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.managers.DataManager;
import com.zenlerio.jio.jiocore.managers.JioAudioManager;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.DataClassInfo;
import com.zenlerio.jio.switchapp.ui.transfer.CancelTransferListener;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassTransferFragment;
import com.zenlerio.jio.switchapp.ui.transfer.ExitDialogListener;
import com.zenlerio.jio.switchapp.ui.transfer.HotspotFailureListener;
import com.zenlerio.jio.switchapp.ui.transfer.OnButtonPressedListener;

import java.util.ArrayList;

public class ReceiverTransferHeavyClassesActivity extends BasePeerTransferActivity implements ExitDialogListener, HotspotFailureListener, CancelTransferListener, OnButtonPressedListener {
    static final Logger LOG = Logger.getInstance();
    /**
     * Progress of the one data class currently arriving; transferCompleteForFile resets all four
     * of these when a file from a different class comes in.
     */
    private int currentDataClass;
    private int currentClassFilesSent;
    private long currentClassBytesSent;
    /**
     * Holds the byte value of the most recent file as reported, negative values included.
     */
    private long lastFileBytes;
    /**
     * Filled in onCreate from getDataClassesUnprocessed(true, false) and handed to the fragment as
     * a parcelable list.
     */
    private ArrayList<DataClassInfo> transferableDataClasses;
    private boolean saveState = true;
    /**
     * Running totals across all classes; they grow only for files reported with a non-negative
     * byte count, and isTransferComplete compares them with the expected totals.
     */
    private int totalFilesTransferred = 0;
    long totalBytesTransferred = 0;
    /**
     * Taken from the saved bundle or the intent extras; when true, onStart stops the transfer and
     * shows the skipped state.
     */
    private boolean skipHeavyClasses;
    /**
     * Every UI change goes through this messenger as a Message whose what field is a code from 1
     * to 7, so callbacks never touch the views directly.
     */
    private final Messenger uiMessenger = new Messenger(new ReceiverTransferHeavyHandler(this));
    private String peerName;

    /**
     * Set only by updateUiForTransferComplete; once set, onError no longer posts the error update.
     */
    private boolean transferComplete;

    public ReceiverTransferHeavyClassesActivity() {
        super("ReceiverTransferHeavyClassesActivity");
    }

    /**
     * Builds the fragment arguments from the current counters, so the fragment shows progress
     * split between earlier classes and the class in progress.
     */
    @Override
    protected Fragment getCurrentFragment() {
        boolean useLocal = JioSwitchApplication.containsPreference("com.zenlerio.jio.jioswitch.local_apps_available");
        LOG.debug("ReceiverTransferHeavyClassesActivity", "createFragment: localAppsAvailable? " + useLocal);
        Bundle arguments = new Bundle();
        arguments.putString("com.zenlerio.jio.jioswitch.target_group_name", peerName);
        arguments.putInt("com.zenlerio.jio.jioswitch.transfer_type", 1);
        arguments.putInt("com.zenlerio.jio.jioswitch.transfer_class", 1);
        arguments.putBoolean("com.zenlerio.jio.jioswitch.logging_enabled", true);
        arguments.putBoolean("com.zenlerio.jio.jioswitch.local_apps_available", useLocal);
        arguments.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", this.transferableDataClasses);
        // Bytes from finished classes are the total minus the in-class bytes; for example 5000
        // total with 1200 in the current class gives 3800 here and 1200 in the next key.
        arguments.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_transferred", this.totalBytesTransferred - this.currentClassBytesSent);
        arguments.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_transferred_in_class", this.currentClassBytesSent);
        arguments.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total", this.totalBytesToTransfer);
        return DataClassTransferFragment.newInstance(arguments);
    }

    @Override
    protected void handleNetworkChange() {
        LOG.warn("ReceiverTransferHeavyClassesActivity", "handleNetworkConnectionChange: is the activity visible? " + this.isVisible + ", is on wifi? " + this.onWifi + ", is on box? " + this.onBox + ", is on hotspot? " + this.onHotspot + ", is transferring? " + this.isTransferring);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.info("ReceiverTransferHeavyClassesActivity", "onCreate()");
        // The saved bundle is read first, but intent extras, when present, overwrite the same
        // three fields, so the intent values win.
        if (savedInstanceState != null) {
            this.totalItemsToTransfer = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            this.totalBytesToTransfer = savedInstanceState.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes");
            this.skipHeavyClasses = savedInstanceState.getBoolean("com.zenlerio.jio.jioswitch.transfer_skip", false);
            LOG.info("ReceiverTransferHeavyClassesActivity", "onCreate: from savedInstanceState mTotalItemsToTransfer=" + this.totalItemsToTransfer + ", mTotalBytesToTransfer=" + this.totalBytesToTransfer + ", mSkipTransferHeavyClasses? " + this.skipHeavyClasses);
        }
        Bundle intentExtras = getIntentExtras();
        if (intentExtras != null) {
            this.peerDevice = (JioPeerDevice) intentExtras.getParcelable("com.zenlerio.jio.jioswitch.target_device");
            LOG.debug("ReceiverTransferHeavyClassesActivity", "onCreate from intent: mAllJoynPeerDevice=" + this.peerDevice);
            this.peerName = intentExtras.getString("com.zenlerio.jio.jioswitch.target_device_label");
            LOG.debug("ReceiverTransferHeavyClassesActivity", "onCreate from intent: mPeerName=" + this.peerName);
            this.totalItemsToTransfer = intentExtras.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            this.totalBytesToTransfer = intentExtras.getLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes");
            // A missing skip flag in either source defaults to false.
            this.skipHeavyClasses = intentExtras.getBoolean("com.zenlerio.jio.jioswitch.transfer_skip", false);
        }
        LOG.debug("ReceiverTransferHeavyClassesActivity", "onCreate from intent: mTotalItemsToTransfer=" + this.totalItemsToTransfer + ", mTotalBytesToTransfer=" + this.totalBytesToTransfer + ", mSkipTransferHeavyClasses=" + this.skipHeavyClasses);
        // The Wi-Fi lock is taken only when this device is not running the hotspot.
        if (!isHotspotEnabled()) {
            LOG.warn("ReceiverTransferHeavyClassesActivity", "SHOULD WE ACQUIRE WIFI LOCK?");
            JioSwitchApplication.acquireWifiLock();
        }
        showTransferNotification(getClass());
        // The list is built before onStart, which is where getCurrentFragment is expected to read
        // it.
        this.transferableDataClasses = getDataClassesUnprocessed(true, false);
        LOG.warn("ReceiverTransferHeavyClassesActivity", "onCreate: sTransferManagers=" + this.transferManagers);
        // With no managers, isTransferring is left untouched and no listener is attached, so no
        // progress callbacks reach this activity from them.
        if (this.transferManagers != null) {
            this.isTransferring = true;
            for (DataManager dataManager : this.transferManagers.values()) {
                LOG.warn("ReceiverTransferHeavyClassesActivity", "onCreate: dataManager[" + dataManager.getDataType() + "]=" + dataManager + ", before listener=" + dataManager.listener);
                // Re-points each manager's callbacks at this instance, which matters after the
                // activity is recreated.
                dataManager.setListener(this);
                LOG.warn("ReceiverTransferHeavyClassesActivity", "onCreate: dataManager[" + dataManager.getDataType() + "]=" + dataManager + ", after listener=" + dataManager.listener);
                this.transferManagers.put(dataManager.getDataType(), dataManager);
            }
            // Runs after the listeners are attached and only when managers exist.
            initReceiverStateFromFile();
            // The manager stored under key 12 is cast to JioAudioManager only to log its URI
            // mapping; a null lookup logs "-".
            JioAudioManager audioManager = (JioAudioManager) this.transferManagers.get(Integer.valueOf(12));
            LOG.warn("ReceiverTransferHeavyClassesActivity", new StringBuilder().append("onCreate.initReceiverStateFromFile: audioManager.mAudioIdMapping=").append(audioManager == null ? "-" : audioManager.audioIdUris).toString());
        }
    }

    @Override
    protected void onStart() {
        // Client and connection listeners are registered on every start through setupViews, and
        // loadData removes them when finishing.
        super.onStart();
        LOG.info("ReceiverTransferHeavyClassesActivity", "onStart: transferred so far: " + this.totalFilesTransferred + "/" + this.totalItemsToTransfer + ", transfer complete? " + isTransferComplete());
        LOG.info("ReceiverTransferHeavyClassesActivity", "onStart: transferred so far: " + this.totalBytesTransferred + "/" + this.totalBytesToTransfer);
        setupViews();
        cancelTransferNotification();
        LOG.info("ReceiverTransferHeavyClassesActivity", "onStart: mCheckingDefaultMessagingApp=" + this.checkingDefaultMessagingApp);
        resetDefaultMessagingApp();
        // Branch order matters: completion wins over cancellation, and both win over the skip
        // flag. When no totals were supplied, both expected totals are 0, so isTransferComplete is
        // already true and this branch runs.
        if (isTransferComplete()) {
            LOG.info("ReceiverTransferHeavyClassesActivity", "onStart: transfer has completed");
            this.isTransferring = false;
            turnOffPleaseWait(System.currentTimeMillis());
            updateUiForTransferComplete();
            JioSwitchApplication.setAppIdle();
        } else if (isTransferCancelled()) {
            LOG.info("ReceiverTransferHeavyClassesActivity", "onStart: transfer was cancelled");
            finishTransferFlow();
            JioSwitchApplication.setAppIdle();
        } else if (this.skipHeavyClasses) {
            LOG.info("ReceiverTransferHeavyClassesActivity", "onStart: skipping heavy");
            this.isTransferring = false;
            // Requests are cancelled before the log is finalised and replication stopped, so no
            // further file callbacks are expected while the skipped UI is shown.
            stopTransfers();
            finaliseTransferLog();
            turnOffPleaseWait(System.currentTimeMillis());
            updateUiForSkippedHeavy();
            LOG.warn("ReceiverTransferHeavyClassesActivity", "onStart: skipping heavy .. stop replication");
            stopReplication();
        } else {
            LOG.info("ReceiverTransferHeavyClassesActivity", "onStart: normal resume mIsTransferring? " + this.isTransferring);
            // Normal resume only re-posts code 1 to refresh the view; the managers keep their
            // existing listener.
            sendUiUpdate(1);
            if (this.transferManagers != null) {
                for (DataManager dataManager : this.transferManagers.values()) {
                    LOG.warn("ReceiverTransferHeavyClassesActivity", "onStart: dataManager[" + dataManager.getDataType() + "]=" + dataManager + ", before listener=" + dataManager.listener);
                }
            }
        }
        LOG.info("ReceiverTransferHeavyClassesActivity", "onStart: DONE");
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.warn("ReceiverTransferHeavyClassesActivity", "onResume");
        // A lost hotspot is checked before a plain interruption, so only one of the two UI paths
        // runs per resume.
        if (isHotspotInterrupted()) {
            LOG.warn("ReceiverTransferHeavyClassesActivity", "onResume: hotspot was lost");
            updateUiForHotspotBreak();
            JioSwitchApplication.setAppIdle();
        } else if (isTransferInterrupted()) {
            LOG.warn("ReceiverTransferHeavyClassesActivity", "onResume: transfer was interrupted");
            this.isTransferring = false;
            // Posts code 1 and then code 6, the same code onError posts.
            sendUiUpdate(1);
            sendUiUpdate(6);
            JioSwitchApplication.setAppIdle();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LOG.warn("ReceiverTransferHeavyClassesActivity", "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LOG.info("ReceiverTransferHeavyClassesActivity", "onStop: isFinishing? " + isFinishing() + ", mIsTransferring? " + this.isTransferring + ", mSaveState? " + this.saveState);
        // saveState stays true for the whole transfer and becomes false only in
        // onTransferCompleted.
        if (this.saveState) {
            saveTransferState();
        }
        // While the activity is only going to the background during a transfer, the notification
        // shows progress.
        // When it is finishing, loadData detaches the client listeners and receivers. onDestroy
        // calls loadData again, so each of its steps must tolerate a second call.
        if (!isFinishing()) {
            if (this.isTransferring) {
                updateTransferNotification();
            }
        } else {
            loadData();
        }
    }

    private void updateTransferNotification() {
        int perCent;
        // The zero check avoids dividing by zero when no byte total is known.
        if (this.totalBytesToTransfer == 0) {
            perCent = 0;
        } else {
            // Multiplying by 100.0 in double avoids long overflow and integer truncation before
            // the division; 750 of 2000 bytes gives 37.5, cast down to 37.
            perCent = (int) ((this.totalBytesTransferred * 100.0d) / this.totalBytesToTransfer);
        }
        LOG.warn("ReceiverTransferHeavyClassesActivity", "updateTransferNotification: perCent=" + perCent);
        this.notificationBuilder.setProgress(100, perCent, false);
        // The notification is posted under id 3 with a progress bar capped at 100.
        this.notificationManager.notify(3, this.notificationBuilder.build());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the expected totals and the skip flag go into the bundle; the running counters are
        // not written here.
        super.onSaveInstanceState(outState);
        outState.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", this.totalItemsToTransfer);
        outState.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", this.totalBytesToTransfer);
        outState.putBoolean("com.zenlerio.jio.jioswitch.transfer_skip", this.skipHeavyClasses);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.debug("ReceiverTransferHeavyClassesActivity", new StringBuilder().append("onDestroy: mIsTransferring? ").append(this.isTransferring ? "YES" : "NO").append(", mSaveState? ").append(this.saveState ? "YES" : "NO").toString());
        // Second detach after onStop already called loadData when finishing.
        loadData();
    }

    @Override
    public void onTransferCancelled() {
        LOG.debug("ReceiverTransferHeavyClassesActivity", "didReceiveTransferCancel: mIsTransferring? " + this.isTransferring);
        // The note is logged only if a transfer was running, but every stop step below runs either
        // way.
        if (this.isTransferring) {
            addComment("Cancelled during media transfer.");
        }
        this.isTransferring = false;
        stopTransfers();
        finaliseTransferLog();
        cancelTransferNotification();
        stopReplication();
        // When the UI cannot be updated now, the finish is deferred through cancelPending. The
        // transfer has already been stopped above in either case.
        if (isUiValid()) {
            finishTransferFlow();
        } else {
            this.cancelPending = true;
        }
    }

    @Override
    public void onTransferCompleted() {
        LOG.debug("ReceiverTransferHeavyClassesActivity", "didReceiveTransferComplete: HEAVY DATA COMPLETED, mAllJoynPeerDevice=" + this.peerDevice);
        this.isTransferring = false;
        // Clearing saveState makes later onStop calls skip saveTransferState, since there is
        // nothing left to resume.
        this.saveState = false;
        finaliseTransferLog();
        markInstoreCustomer();
        cancelTransferNotification();
        // The wait indicator is turned off before the completion UI is posted, and replication is
        // stopped last.
        turnOffPleaseWait(System.currentTimeMillis());
        updateUiForTransferComplete();
        LOG.warn("ReceiverTransferHeavyClassesActivity", "didReceiveTransferComplete: HEAVY DATA COMPLETED .. stop replication");
        stopReplication();
    }

    private void markInstoreCustomer() {
        // Removes the in-store customer preference key rather than setting it.
        JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.instore_customer");
    }

    @Override
    public void setupProgress(JioProgressSetupObject obj) {
        // Progress setup objects are ignored on this side; totals come only from the intent or
        // saved state.
        LOG.debug("ReceiverTransferHeavyClassesActivity", "didReceivePrepareToReceive(" + obj + ") - IGNORE");
    }

    @Override
    public void onError(int errorCode) {
        LOG.warn("ReceiverTransferHeavyClassesActivity", "Transfer Error #" + errorCode + ", mIsTransferring? " + this.isTransferring + ", mTransferComplete? " + this.transferComplete);
        // Only positive codes before completion show the error UI; zero, negative, or late errors
        // are only logged.
        if (errorCode > 0 && !this.transferComplete) {
            sendUiUpdate(6);
        }
    }

    @Override
    public void transferInfo(int dataClass, String status) {
        LOG.info("ReceiverTransferHeavyClassesActivity", "transferClassStatus(" + dataClass + "," + status + ")");
    }

    @Override
    public void transferClassItemProgress(int dataClass, int state) {
        // Item progress is passed to two base-class helpers, first the per-class count and then
        // the overall counts.
        updateItemCount(dataClass, state);
        addCounts(dataClass, state);
    }

    @Override
    public void transferClassByteProgress(int dataClass, long bytes) {
        // The byte count travels as a Long in msg.obj because Message.arg2 is an int and cannot
        // hold large byte values.
        sendUiUpdateLong(2, dataClass, bytes);
    }

    @Override
    public void transferCompleteForFile(int dataClass, long bytes) {
        LOG.debug("ReceiverTransferHeavyClassesActivity", "transferCompleteForFile(" + dataClass + "," + bytes + ") mCurrentDataClass=" + this.currentDataClass);
        // A negative byte value still counts as a file for the current class below, but it is
        // added to neither overall total.
        if (bytes >= 0) {
            this.totalFilesTransferred++;
            this.totalBytesTransferred += bytes;
        }
        LOG.debug("ReceiverTransferHeavyClassesActivity", "transferCompleteForFile(" + dataClass + "," + bytes + ") mTotalFilesTransferred=" + this.totalFilesTransferred + ", mTotalBytesTransferred=" + this.totalBytesTransferred);
        sendUiUpdate(2);
        // Only one class is tracked at a time: for files of class 3 with 100 and 200 bytes, the
        // counters reach 2 files and 300 bytes; a class 5 file then resets them and counts 1. If a
        // class reappears later, its counts start again from zero.
        if (dataClass != this.currentDataClass) {
            this.currentDataClass = dataClass;
            this.currentClassFilesSent = 0;
            this.currentClassBytesSent = 0;
            this.lastFileBytes = 0;
        }
        this.currentClassFilesSent++;
        // Negative byte values add 0, so the class byte count never goes down.
        this.currentClassBytesSent += bytes >= 0 ? bytes : 0;
        this.lastFileBytes = bytes;
        LOG.debug("ReceiverTransferHeavyClassesActivity", "transferCompleteForFile(" + dataClass + "," + bytes + ") mCurrentDataClassFilesSent=" + this.currentClassFilesSent + ", mCurrentDataClassBytesSent=" + this.currentClassBytesSent);
        updateDataClass(dataClass, this.currentClassFilesSent, this.currentClassBytesSent);
        // Posts code 3 with the class in arg1 after updateDataClass has stored the new per-class
        // figures.
        sendUiUpdate(3, dataClass, 0);
        LOG.debug("ReceiverTransferHeavyClassesActivity", "transferCompleteForFile(" + dataClass + "," + bytes + ") done");
    }

    /**
     * Finishing one class marks the app idle but does not end the whole transfer. That end comes
     * from onTransferCompleted.
     */
    @Override
    public void transferCompleteForDataClass(int dataClass, int count) {
        LOG.debug("ReceiverTransferHeavyClassesActivity", "transferCompleteForDataClass(" + dataClass + "," + count + ") ");
        // Posts code 4 with the finished class in arg1.
        sendUiUpdate(4, dataClass, 0);
        JioSwitchApplication.setAppIdle();
    }

    @Override
    public void onButtonClicked(Button button) {
        // The tag is a string resource id, so each case matches the label of the pressed button or
        // dialog button.
        int tag = getButtonTag(button);
        LOG.debug("ReceiverTransferHeavyClassesActivity", "onButtonPressed: button tag = " + tag);
        switch (tag) {
            // Exit only finalises the log and asks for confirmation; the transfer keeps running
            // until the confirm-yes button.
            case R.string.button_exit:
                addComment("User exit during media transfer");
                finaliseTransferLog();
                cancelTransferNotification();
                showExitConfirmDialog();
                return;
            case R.string.button_continue:
                finishTransferFlow();
                return;
            case R.string.exit_confirm_yes:
                // On confirmed exit, the sender is told to cancel before local requests are
                // stopped, and then the app exits.
                signalSenderToCancel();
                stopTransfers();
                finaliseTransferLog();
                cancelTransferNotification();
                exitApp();
                return;
            case R.string.exit_confirm_no:
                LOG.debug("ReceiverTransferHeavyClassesActivity", "continue transfer - do nothing the transfer will continue");
                return;
            case R.string.button_cancel:
                showTransferCancelDialog();
                return;
            case R.string.dialog_cancel_transfer_continue_button:
                LOG.debug("ReceiverTransferHeavyClassesActivity", "continue transfer - do nothing the transfer will continue");
                return;
            case R.string.dialog_cancel_transfer_cancel_button:
                LOG.debug("ReceiverTransferHeavyClassesActivity", "onButtonPressed: need to cancel file requests, tell sender to stop announcing, then update UI");
                addComment("Cancelled during media transfer.");
                LOG.warn("ReceiverTransferHeavyClassesActivity", "onButtonPressed: stop transfers");
                // Here local file requests are cancelled before the sender is signalled, the
                // opposite order to confirmed exit.
                stopTransfers();
                LOG.warn("ReceiverTransferHeavyClassesActivity", "onButtonPressed: MIGHT BE BETTER TO INTERRUPT RECEIVING BEFORE SENDING CANCEL TO SENDER");
                signalSenderToCancel();
                LOG.warn("ReceiverTransferHeavyClassesActivity", "onButtonPressed: finalise transfer log");
                finaliseTransferLog();
                LOG.warn("ReceiverTransferHeavyClassesActivity", "onButtonPressed: cancel transfer notification");
                cancelTransferNotification();
                LOG.warn("ReceiverTransferHeavyClassesActivity", "onButtonPressed: stop replication");
                stopReplication();
                LOG.warn("ReceiverTransferHeavyClassesActivity", "onButtonPressed: update UI for transfer cancelled");
                finishTransferFlow();
                LOG.warn("ReceiverTransferHeavyClassesActivity", "onButtonPressed: DONE");
                return;
            case R.string.dialog_connection_loss_ok_button:
                addComment("Connection lost during media transfer");
                stopTransfers();
                finaliseTransferLog();
                cancelTransferNotification();
                stopReplication();
                gotoConnectionControl();
                return;
            case R.string.dialog_hotspot_failure_button:
                LOG.debug("ReceiverTransferHeavyClassesActivity", "onButtonPressed: dialog_hotspot_failure_button");
                stopTransfers();
                finaliseTransferLog();
                cancelTransferNotification();
                stopReplication();
                gotoActivityRestart();
                return;
            case R.string.dialog_broken_transfer_ok_button:
                // A successful reconnect leaves everything running; only a failed one stops the
                // transfer and restarts the flow.
                if (!tryReconnect()) {
                    stopTransfers();
                    addComment("Break during media transfer.");
                    finaliseTransferLog();
                    cancelTransferNotification();
                    stopReplication();
                    gotoActivityRestart();
                    return;
                }
                return;
            default:
                // Tags not handled here fall through to the base activity.
                super.onButtonClicked(button);
                return;
        }
    }

    @Override
    protected void stopTransfers() {
        LOG.debug("ReceiverTransferHeavyClassesActivity", "stopTransfers");
        JioReplicationClient client = JioReplicationClient.getInstance();
        client.cancelFileRequests();
        LOG.debug("ReceiverTransferHeavyClassesActivity", "stopTransfers done?");
        JioSwitchApplication.setAppIdle();
    }

    /**
     * Both thresholds must be reached: with 10 of 10 files but 900 of 1000 bytes, the result is
     * false.
     */
    private boolean isTransferComplete() {
        LOG.debug("ReceiverTransferHeavyClassesActivity", "transferComplete() mTotalFilesTransferred=" + this.totalFilesTransferred + ", mTotalItemsToTransfer=" + this.totalItemsToTransfer + ", mTotalBytesTransferred=" + this.totalBytesTransferred + ", mTotalBytesToTransfer=" + this.totalBytesToTransfer);
        return this.totalFilesTransferred >= this.totalItemsToTransfer && this.totalBytesTransferred >= this.totalBytesToTransfer;
    }

    /**
     * Sets transferComplete first so errors arriving afterwards are ignored, then posts code 2 to
     * refresh totals and code 5 for the completed state.
     */
    private void updateUiForTransferComplete() {
        LOG.debug("ReceiverTransferHeavyClassesActivity", "updateUIForTransferComplete:");
        LOG.debug("ReceiverTransferHeavyClassesActivity", "updateUIForTransferComplete: files transferred " + this.totalFilesTransferred + "/" + this.totalItemsToTransfer);
        LOG.debug("ReceiverTransferHeavyClassesActivity", "updateUIForTransferComplete: bytes transferred " + this.totalBytesTransferred + "/" + this.totalBytesToTransfer);
        this.transferComplete = true;
        sendUiUpdate(2);
        sendUiUpdate(5);
    }

    private void updateUiForSkippedHeavy() {
        // Code 7 is used only for the skipped path.
        sendUiUpdate(7);
    }

    /**
     * Registers this activity as client and discovery listener on the shared client, and then
     * either the Wi-Fi AP receiver when the hotspot is supported or the connection listener
     * otherwise.
     */
    @Override
    protected void setupViews() {
        LOG.debug("ReceiverTransferHeavyClassesActivity", "addListeners sHotspotSupported? " + this.hotspotSupported + ", transfer type: " + this.transferType);
        JioReplicationClient client = JioReplicationClient.getInstance();
        client.setClientListener(this);
        client.setDeviceDiscoveryListener(this);
        if (this.hotspotSupported) {
            registerWifiApReceiver();
        } else {
            registerConnectionListener(true);
        }
    }

    @Override
    protected void loadData() {
        JioReplicationClient client = JioReplicationClient.getInstance();
        client.unsetDeviceDiscoveryListener(this);
        client.unsetClientListener(this);
        unregisterConnectionListener();
        unregisterWifiApReceiver();
    }

    private void sendUiUpdate(int what) {
        // Message.obtain reuses a pooled message; the handler behind uiMessenger reads only what
        // for this variant.
        Message msg = Message.obtain();
        msg.what = what;
        try {
            this.uiMessenger.send(msg);
        } catch (RemoteException e) {
            LOG.warn("ReceiverTransferHeavyClassesActivity", "problem sending UI update message: " + e.toString());
        }
    }

    /**
     * Same as the single-code variant, but carries a data class in arg1 and a second int in arg2.
     */
    private void sendUiUpdate(int what, int arg1, int arg2) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        try {
            this.uiMessenger.send(msg);
        } catch (RemoteException e) {
            LOG.warn("ReceiverTransferHeavyClassesActivity", "problem sending UI update message: " + e.toString());
        }
    }

    /**
     * Variant for byte counts, boxed into msg.obj so values beyond int range survive.
     */
    private void sendUiUpdateLong(int what, int arg1, long arg2) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.obj = Long.valueOf(arg2);
        try {
            this.uiMessenger.send(msg);
        } catch (RemoteException e) {
            LOG.warn("ReceiverTransferHeavyClassesActivity", "problem sending UI update message: " + e.toString());
        }
    }
}
