/*
 * Runs the sender side of transferring the light data classes to a peer device. It shows a
 * DataClassTransferFragment listing the unprocessed light classes and runs a
 * SenderLightTransferTask with itself as the DataManagerListener. Progress callbacks update item
 * counters and post UI work to mainHandler, and the item total survives recreation through saved
 * state. onResume picks one path: finish, show a break, show completion, or start the task. Each
 * dialog button tag maps to a teardown that stops the task, finalises the log, clears the
 * notification and stops replication before moving on, while setupViews and loadData add and
 * remove the client listeners around that.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.managers.DataManagerListener;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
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

public class SenderTransferLightClassesActivity extends BasePeerTransferActivity implements ExitDialogListener, HotspotFailureListener, CancelTransferListener, OnButtonPressedListener {

    static final Logger LOGGER = Logger.getInstance();
    /**
     * Peer label read from the intent extras and passed to the fragment as the target group name.
     */
    private String targetPeerName;
    /**
     * Counts finished classes; transferCompleteForDataClass raises it once per class.
     */
    int currentDataClassIndex = 0;
    /**
     * Sum of items in classes already finished; the current class's running count sits in
     * itemsTransferredInClass until transferCompleteForDataClass folds it in.
     */
    int totalItemsTransferred = 0;
    int itemsTransferredInClass = 0;
    /**
     * Set from saved state and then from the intent extras when they exist, so the extras win;
     * stays 0 if neither has it, and onResume compares it with totalItemsTransferred to detect
     * completion.
     */
    int totalItemsToTransfer;
    /**
     * Set by startTransfers and set back to null by stopTransfers, so each start builds a fresh
     * task.
     */
    private SenderLightTransferTask transferTask;

    public SenderTransferLightClassesActivity() {
        super("SenderTransferLightClassesActivity");
    }

    @Override
    protected Fragment getCurrentFragment() {
        // Packs the unprocessed light classes, the peer label and fixed type and class values of 0
        // into the argument bundle for the fragment.
        ArrayList<DataClassInfo> lightDataClasses = getDataClassesUnprocessed(true, true);

        Bundle args = new Bundle();
        args.putString("com.zenlerio.jio.jioswitch.target_group_name", this.targetPeerName);
        args.putInt("com.zenlerio.jio.jioswitch.transfer_type", 0);
        args.putInt("com.zenlerio.jio.jioswitch.transfer_class", 0);
        args.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", lightDataClasses);
        // Logging is turned off only when peerType is 1.
        args.putBoolean("com.zenlerio.jio.jioswitch.logging_enabled", this.peerType != 1);
        return DataClassTransferFragment.newInstance(args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        // The wifi lock is taken only when the hotspot is off, but onDestroy always calls
        // releaseWifiLock.
        if (!isHotspotEnabled()) {
            JioSwitchApplication.acquireWifiLock();
        }
        // The saved total is read first, so a value in the intent extras below replaces it.
        if (savedInstanceState != null) {
            this.totalItemsToTransfer = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
        }
        Bundle extras = getIntentExtras();
        if (extras != null) {
            this.peerDevice = (JioPeerDevice) extras.getParcelable("com.zenlerio.jio.jioswitch.target_device");
            LOGGER.debug("SenderTransferLightClassesActivity", "onCreate from intent: mAllJoynPeerDevice=" + this.peerDevice);
            this.targetPeerName = extras.getString("com.zenlerio.jio.jioswitch.target_device_label");
            LOGGER.debug("SenderTransferLightClassesActivity", "onCreate from intent: mPeerName=" + this.targetPeerName);
            this.totalItemsToTransfer = extras.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            LOGGER.info("SenderTransferLightClassesActivity", "onCreate: from Intent extras ... target mPeerName=" + this.targetPeerName);
        }
        // super.getClass() returns the runtime class, the same value getClass() would give.
        showTransferNotification(super.getClass());
        // The fragment is added only when the container is empty, so a recreated activity keeps
        // the restored fragment instead of stacking a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            Fragment dataClassTransferFragment = getCurrentFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, dataClassTransferFragment).addToBackStack(null).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOGGER.info("SenderTransferLightClassesActivity", "onResume: is visible? " + this.isVisible + ", mTotalItemsTransferred=" + this.totalItemsTransferred + ", mItemsTransferredInClass=" + this.itemsTransferredInClass + ", mTotalItemsToTransfer=" + this.totalItemsToTransfer + " currently transferring? " + this.isTransferring);
        // Listeners are registered before the checks, so every branch below runs with callbacks
        // attached. The checks go in priority order: cancelled, interrupted, hotspot lost,
        // complete.
        setupViews();
        cancelTransferNotification();
        if (isTransferCancelled()) {
            LOGGER.debug("SenderTransferLightClassesActivity", "onResume: transfer was cancelled");
            finishTransferFlow();
            return;
        }else if (isTransferInterrupted()) {
            LOGGER.info("SenderTransferLightClassesActivity", "onResume: transfer was interrupted");
            // Clearing the flag here lets a later startTransfers pass its isTransferring guard.
            this.isTransferring = false;
            updateUiForTransferBreak();
            return;
        }else if (isHotspotInterrupted()) {
            LOGGER.info("SenderTransferLightClassesActivity", "onResume: hotspot was lost");
            updateUiForHotspotBreak();
            return;
        }else if (this.totalItemsTransferred == this.totalItemsToTransfer) {
            LOGGER.info("SenderTransferLightClassesActivity", "onResume: transfer complete");
            updateUiForTransferCompleted();
            return;
        }
        LOGGER.info("SenderTransferLightClassesActivity", "onResume: start transfers");
        // startTransfers returns early while isTransferring is set, so resuming during a running
        // transfer does not start a second task.
        startTransfers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOGGER.info("SenderTransferLightClassesActivity", "onPause: is visible? " + this.isVisible + ", mTotalItemsTransferred=" + this.totalItemsTransferred + ", mItemsTransferredInClass=" + this.itemsTransferredInClass + ", mTotalItemsToTransfer=" + this.totalItemsToTransfer + " currently transferring? " + this.isTransferring);
        LOGGER.debug("SenderTransferLightClassesActivity", "onPause: isFinishing? " + isFinishing());
        if (!isFinishing()) {
            // The sum is multiplied by 100.0 and truncated to int before integer division by the
            // total; e.g. 30 done plus 15 in class of 60 gives 4500 / 60 = 75. A total of 0 gives
            // 0 instead of dividing by zero.
            int progress = this.totalItemsToTransfer == 0 ? 0 : (int) ((this.totalItemsTransferred + this.itemsTransferredInClass) * 100.0) / this.totalItemsToTransfer;
            notificationBuilder.setProgress(100, progress, false);
            notificationManager.notify(3, notificationBuilder.build());
        } else {
            // When the activity is finishing, loadData removes the listeners that setupViews
            // added.
            loadData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LOGGER.info("SenderTransferLightClassesActivity", "onSaveInstanceState: mTotalItemsToTransfer=" + this.totalItemsToTransfer);
        outState.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", this.totalItemsToTransfer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JioSwitchApplication.releaseWifiLock();
    }

    private void startTransfers() {
        LOGGER.debug("SenderTransferLightClassesActivity", "startTransfers: mTransferTask=" + this.transferTask + ", currently transferring? " + this.isTransferring);
        // The flag is set before the task starts, so a second call made before the task finishes
        // returns here.
        if (this.isTransferring) {
            LOGGER.debug("SenderTransferLightClassesActivity", "startTransfers: already transferring won't restart");
            return;
        }
        this.isTransferring = true;
        this.transferTask = new SenderLightTransferTask(this);
        LOGGER.debug("SenderTransferLightClassesActivity", "startTransfers: before executing .. task=" + this.transferTask + ", status=" + this.transferTask.getStatus());
        // This activity is the only DataManagerListener handed to the task, and AsyncTask.execute
        // returns the task itself.
        AsyncTask executing = this.transferTask.execute(new DataManagerListener[]{this});
        LOGGER.debug("SenderTransferLightClassesActivity", "startTransfers: after executing .. task=" + executing + ", status=" + executing.getStatus());
    }

    @Override
    protected void stopTransfers() {
        LOGGER.debug("SenderTransferLightClassesActivity", "stopTransfers: mTransferTask=" + this.transferTask + ", currently transferring? " + this.isTransferring);
        // The flag is cleared first so a startTransfers call made after this point is not blocked.
        this.isTransferring = false;
        if (this.transferTask != null) {
            LOGGER.debug("SenderTransferLightClassesActivity", "stopTransfers: mTransferTask.mCurrentDataManager=" + this.transferTask.currentManager + ", not currently transferring");
            // The task's own transfer is stopped, and only then is the AsyncTask cancelled with
            // interruption. Dropping the reference afterwards makes the next start build a new
            // task, since an AsyncTask can execute only once.
            this.transferTask.stopTransfers();
            boolean cancelled = this.transferTask.cancel(true);
            LOGGER.debug("SenderTransferLightClassesActivity", "stopTransfers: mTransferTask.mCurrentDataManager=" + this.transferTask.currentManager + ", cancelled? " + cancelled);
            this.transferTask = null;
        }
        JioSwitchApplication.setAppIdle();
    }

    @Override
    public void onError(int error) {
        LOGGER.info("SenderTransferLightClassesActivity", "Transfer Error #" + error);
        // Only positive error codes refresh the screen and mark the app idle; 0 or negative codes
        // are only logged.
        if (error > 0) {
            this.mainHandler.post(new SenderLightRefresh(this));
            JioSwitchApplication.setAppIdle();
        }
    }

    @Override
    public void onTransferCompleted() {
        LOGGER.debug("SenderTransferLightClassesActivity", "didReceiveTransferComplete: LIGHT DATA COMPLETED, mAllJoynPeerDevice=" + this.peerDevice);
        // Completion is handed to mainHandler, so SenderLightTransferComplete runs on that
        // handler's thread rather than the caller's.
        this.mainHandler.post(new SenderLightTransferComplete(this));
    }

    @Override
    public void onButtonClicked(Button button) {
        LOGGER.debug("SenderTransferLightClassesActivity", "button pressed: " + button);
        // Button tags are string resource ids, so each case names the label of the button that was
        // pressed.
        switch (super.getButtonTag(button)) {
            case R.string.button_cancel:
                LOGGER.debug("SenderTransferLightClassesActivity", "ask user if they really want to cancel the transfer?");
                showTransferCancelDialog();
                break;
            case R.string.button_continue:
                // The client's transferring state is read here only for the log.
                boolean transferring = JioReplicationClient.getInstance().isTransferring();
                LOGGER.debug("SenderTransferLightClassesActivity", "button_continue: usingDiscovery? " + transferring);
                LOGGER.debug("SenderTransferLightClassesActivity", "user wants to continue to heavy classes");
                // The peer is sent transfer progress 1 before the heavy-classes list opens.
                requestHeavyClasses();
                openHeavyClassesList();
                break;
            case R.string.button_exit:
                LOGGER.debug("SenderTransferLightClassesActivity", "user wants to exit");
                showExitConfirmDialog();
                break;
            case R.string.dialog_broken_transfer_ok_button:
                LOGGER.info("SenderTransferLightClassesActivity", "dialog_broken_transfer_ok_button");
                stopTransfers();
                // The comment is added after the task stops and before finaliseTransferLog, so it
                // ends up in the finalised log.
                addComment("Break during data transfer.");
                finaliseTransferLog();
                cancelTransferNotification();
                stopReplication();
                gotoActivityRestart();
                break;
            case R.string.dialog_cancel_transfer_cancel_button:
                LOGGER.info("SenderTransferLightClassesActivity", "cancel transfer");
                addComment("Cancelled during data transfer.");
                // stopDiscovery sends a transfer-cancel message to the peer before the local task
                // is stopped.
                stopDiscovery();
                stopTransfers();
                finaliseTransferLog();
                cancelTransferNotification();
                stopReplication();
                finishTransferFlow();
                break;
            // Both tags leave the transfer running untouched.
            case R.string.dialog_cancel_transfer_continue_button:
            case R.string.exit_confirm_no:
                LOGGER.info("SenderTransferLightClassesActivity", "continue transfer - do nothing, the transfer will continue");
                break;
            case R.string.dialog_connection_loss_ok_button:
                stopTransfers();
                addComment("Connection lost during data transfer.");
                finaliseTransferLog();
                cancelTransferNotification();
                stopDiscovery();
                stopReplication();
                // Unlike the break and hotspot paths, this one returns to connection control
                // rather than restarting.
                gotoConnectionControl();
                break;
            case R.string.dialog_hotspot_failure_button:
                LOGGER.info("SenderTransferLightClassesActivity", "onButtonPressed: dialog_hotspot_failure_button");
                // Like the other failure paths, this one stops the task and stops
                // replication.
                stopTransfers();
                addComment("HotSpot failed.");
                finaliseTransferLog();
                cancelTransferNotification();
                stopReplication();
                gotoActivityRestart();
                break;
            case R.string.exit_confirm_yes:
                boolean transferring2 = JioReplicationClient.getInstance().isTransferring();
                LOGGER.debug("SenderTransferLightClassesActivity", "exit_confirm_yes: usingDiscovery? " + transferring2);
                LOGGER.debug("SenderTransferLightClassesActivity", "exit_confirm_yes: need to tell receiver to stop");
                // On exit the task is stopped and a transfer-cancel message is sent before the app
                // exits.
                stopTransfers();
                stopDiscovery();
                exitApp();
                break;
            default:
                LOGGER.info("SenderTransferLightClassesActivity", "falling through to default behaviour");
                // Tags not handled here go to the base class.
                super.onButtonClicked(button);
                break;
        }
    }

    @Override
    public void transferCompleteForDataClass(int dataClass, int progress) {
        // The current class's count is folded into the total and reset, so this must follow the
        // last item report for that class; e.g. a total of 40 with 12 in class becomes 52 and 0.
        this.totalItemsTransferred += this.itemsTransferredInClass;
        this.itemsTransferredInClass = 0;
        LOGGER.debug("SenderTransferLightClassesActivity", "transferCompleteforDataClass(" + dataClass + "," + progress + ") transfer progress " + this.totalItemsTransferred + "/" + this.totalItemsToTransfer);
        LOGGER.debug("SenderTransferLightClassesActivity", "transferCompleteForDataClass(" + dataClass + "," + progress + ") mCurrentDataClassIndex=" + this.currentDataClassIndex);
        this.currentDataClassIndex++;
        // Only a progress value of 3 clears isTransferring; other values leave it set.
        if (progress == 3) {
            this.isTransferring = false;
        }
    }

    @Override
    public void transferClassItemProgress(int dataClass, int items) {
        // items is the running count within the class and replaces the old value rather than
        // adding to it; reports of 5 then 9 leave 9.
        this.itemsTransferredInClass = items;
        LOGGER.debug("SenderTransferLightClassesActivity", "transferClassProgress(" + dataClass + "," + items + ") mItemsTransferred=" + this.itemsTransferredInClass + ", mTotalItemsToTransfer=" + this.totalItemsToTransfer);
        this.mainHandler.post(new SenderLightProgressUpdater(this, dataClass, items));
    }

    @Override
    public void onTransferCancelled() {
        LOGGER.info("SenderTransferLightClassesActivity", "didReceiveTransferCancel: mIsTransferring=" + this.isTransferring);
        // The cancel comment is added only if a transfer was running when the cancel arrived.
        if (this.isTransferring) {
            addComment("Cancelled during data transfer.");
        }
        this.isTransferring = false;
        finaliseTransferLog();
        cancelTransferNotification();
        stopTransfers();
        stopReplication();
        // When the UI cannot be used, cancelPending is recorded instead of finishing the flow.
        if (isUiValid()) {
            finishTransferFlow();
        } else {
            this.cancelPending = true;
        }
    }

    final void updateUiForTransferCompleted() {
        LOGGER.debug("SenderTransferLightClassesActivity", "updateUIForTransferCompleted: mTotalItemsTransferred=" + this.totalItemsTransferred + ", mTotalItemsToTransfer=" + this.totalItemsToTransfer);
        // Completion UI work is posted through mainHandler, like the other UI updates.
        this.mainHandler.post(new SenderLightRefreshFragment(this));
    }

    private void openHeavyClassesList() {
        Intent intent = new Intent(this, SenderListHeavyClassesActivity.class);
        Bundle extras = getIntentExtras();
        if (extras != null) {
            // The same extras, with device, label and total, are forwarded to the heavy-classes
            // screen.
            intent.putExtras(extras);
        }
        startActivityIntent(intent, true);
    }

    private void stopDiscovery() {
        // Despite the name, this sends a transfer-cancel message through the replication client.
        JioReplicationClient.getInstance().sendTransferCancel();
    }

    final void resumeDiscovery() {
        // Despite the name, this sends a transfer-complete message.
        JioReplicationClient.getInstance().sendTransferComplete();
    }

    private void requestHeavyClasses() {
        // Progress value 1 is sent when the user chooses to go on to the heavy classes.
        JioReplicationClient.getInstance().sendTransferProgress(1);
    }

    @Override
    protected void setupViews() {
        LOGGER.debug("SenderTransferLightClassesActivity", "addListeners sHotspotSupported? " + hotspotSupported + ", transfer type: " + transferType);
        JioReplicationClient client = JioReplicationClient.getInstance();
        // This activity becomes both the client listener and the discovery listener.
        // Hotspot-capable devices watch Wi-Fi AP state, and the others use the connection
        // listener.
        client.setClientListener(this);
        client.setDeviceDiscoveryListener(this);
        if (hotspotSupported) {
            registerWifiApReceiver();
        } else {
            registerConnectionListener(true);
        }
    }

    @Override
    protected void loadData() {
        // Undoes setupViews by removing both listeners and both receivers.
        JioReplicationClient client = JioReplicationClient.getInstance();
        client.unsetDeviceDiscoveryListener(this);
        client.unsetClientListener(this);
        unregisterConnectionListener();
        unregisterWifiApReceiver();
    }
}
