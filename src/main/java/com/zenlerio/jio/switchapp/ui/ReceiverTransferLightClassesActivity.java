/*
 * Runs the receiver's screen for the light data classes of a peer transfer. onCreate takes the
 * peer, its label and the item total from the intent or saved state. It then makes this activity
 * the listener of each selected, permitted data manager. Data class 8 is the exception: it waits
 * while the default messaging app check is pending. Progress and completion callbacks from the
 * replication client update the item counts and post what-coded messages through uiMessenger to
 * ReceiverTransferLightHandler. Finishing, cancel, break and exit paths all close the transfer
 * log, cancel the notification and call sendContactSaveSignal, which starts the contact save
 * service at most once per instance.
 */
package com.zenlerio.jio.switchapp.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.PeerDeviceListener;
import com.zenlerio.jio.jiocore.ProgressListener;
import com.zenlerio.jio.jiocore.managers.DataManager;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.CancelTransferListener;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassTransferFragment;
import com.zenlerio.jio.switchapp.ui.transfer.ExitDialogListener;
import com.zenlerio.jio.switchapp.ui.transfer.HotspotFailureListener;
import com.zenlerio.jio.switchapp.ui.transfer.OnButtonPressedListener;
import com.zenlerio.jio.switchapp.utils.BootReceiver;

import java.util.ArrayList;

public class ReceiverTransferLightClassesActivity extends BasePeerTransferActivity implements ExitDialogListener,
        HotspotFailureListener, CancelTransferListener, OnButtonPressedListener {

    static final Logger logger = Logger.getInstance();

    /**
     * Time of the last overall progress message. Because it starts at 0, the first item progress
     * callback always sends an overall update.
     */
    private long lastProgressUpdateTime = 0;

    /**
     * Label of the peer from the intent, passed to the fragment as the target group name.
     */
    private String peerName;
    /**
     * Set when the sender asks for screen 1; in this class it is only read for logging.
     */
    private boolean showHeavyScreen;
    private boolean contactSaveSignalSent; // ensures the contact save signal is sent only once

    /**
     * UI updates are queued as Messages to ReceiverTransferLightHandler, which holds this
     * activity, rather than being applied inline by the callbacks.
     */
    private final Messenger uiMessenger = new Messenger(new ReceiverTransferLightHandler(this));

    public ReceiverTransferLightClassesActivity() {
        super("ReceiverTransferLightClassesActivity");
    }

    @Override
    protected Fragment getCurrentFragment() {
        // The fragment gets a transferred count from getItemCountTotal, so a recreated fragment
        // resumes at the current progress rather than at zero.
        ArrayList supportedDataClassArrayList = getDataClassesUnprocessed(true, true);
        logger.debug("ReceiverTransferLightClassesActivity", "createFragment: supportedDataClassArrayList=" + supportedDataClassArrayList);
        Bundle bundle = new Bundle();
        bundle.putString("com.zenlerio.jio.jioswitch.target_group_name", peerName);
        bundle.putInt("com.zenlerio.jio.jioswitch.transfer_type", 1);
        bundle.putInt("com.zenlerio.jio.jioswitch.transfer_class", 0);
        bundle.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes", supportedDataClassArrayList);
        bundle.putBoolean("com.zenlerio.jio.jioswitch.logging_enabled", true);
        bundle.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_transferred", getItemCountTotal());
        // totalItemsToTransfer is an int widened to long here, while onCreate and
        // onSaveInstanceState keep it as an int.
        bundle.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalItemsToTransfer);
        return DataClassTransferFragment.newInstance(bundle);
    }

    @Override
    protected void handleNetworkChange() {
        // Network changes are only logged on this screen; no transfer state is changed.
        logger.warn("ReceiverTransferLightClassesActivity", "handleNetworkConnectionChange: is the activity visible? " + isVisible +
                ", is on wifi? " + onWifi + ", is on box? " + onBox + ", is on hotspot? " + onHotspot + ", is transferring? " + isTransferring);
    }

    /* ################## Base Activity methods ################## */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.info("ReceiverTransferLightClassesActivity", "onCreate");
        logger.warn("ReceiverTransferLightClassesActivity", "onCreate: mTotalItemsToTransfer=" +totalItemsToTransfer);
        // Saved state is read first and the intent extras second, so when both exist the intent's
        // total wins.
        if (savedInstanceState != null) {
            totalItemsToTransfer = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            logger.debug("ReceiverTransferLightClassesActivity", "onCreate from savedInstanceState: mTotalItemsToTransfer=" + totalItemsToTransfer);
        }
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            peerDevice = extras.getParcelable("com.zenlerio.jio.jioswitch.target_device");
            logger.debug("ReceiverTransferLightClassesActivity", "onCreate from intent: mAllJoynPeerDevice=" + peerDevice);
            peerName = extras.getString("com.zenlerio.jio.jioswitch.target_device_label");
            logger.debug("ReceiverTransferLightClassesActivity", "onCreate from intent: mPeerName=" + peerName);
            totalItemsToTransfer = extras.getInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total");
            logger.debug("ReceiverTransferLightClassesActivity", "onCreate from intent: mTotalItemsToTransfer=" + totalItemsToTransfer);
        }
        // The wifi lock is taken only when the hotspot is off, but onDestroy releases it in every
        // case.
        if (!isHotspotEnabled() ) {
            JioSwitchApplication.acquireWifiLock();
        }
        showTransferNotification(this.getClass());

        // Only managers whose class is selected in the bit set, present in dataClasses and
        // permitted get a listener here; the rest keep the listener they already had.
        if(transferManagers != null) {
            isTransferring = true;
            for (DataManager dataManager : transferManagers.values()) {
                int dataClassIndex = dataManager.getDataType();
                if(selectedManagers.get(dataClassIndex) && dataClasses.containsKey(dataClassIndex) && dataClasses.get(dataClassIndex).isPermitted()) {
                    // For data class 8 the listener is attached now only when
                    // setDefaultMessagingApp returns false; checkDefaultMessagingApp in onStart
                    // may attach it later.
                    if (dataClassIndex == 8) {
                        if (!setDefaultMessagingApp()) {
                            logger.debug("ReceiverTransferLightClassesActivity", "onCreate: dataManager[" +dataManager.getDataType()+ "]=" +dataManager+ " we are not currently checking");
                            dataManager.setListener(this);
                        } else {
                            // The list screen's listener is dropped, so messages are held until
                            // the default SMS app result attaches this screen.
                            dataManager.setListener(null);
                        }
                    } else {
                        dataManager.setListener(this);
                    }
                    logger.debug("ReceiverTransferLightClassesActivity", "onCreate: dataManager[" +dataClassIndex+ "]=" + dataManager + ", listener=" + dataManager.listener);
                    // The put uses the manager's own type as key, so it rewrites the same entry.
                    transferManagers.put(dataClassIndex, dataManager);
                }
            }
        }
        logger.info("ReceiverTransferLightClassesActivity", "onCreate: data managers=" +transferManagers);
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.warn("ReceiverTransferLightClassesActivity", "onStart");
        // setupViews registers the replication, hotspot or connection listeners; loadData undoes
        // them when the activity finishes or is destroyed.
        setupViews();
        cancelTransferNotification();
        // The messaging app check runs before the cancellation test, so a pending class 8 manager
        // can still get its listener before the flow ends.
        checkDefaultMessagingApp();

        if(isTransferCancelled()) {
            logger.info("ReceiverTransferLightClassesActivity", "onStart: transfer was cancelled");
            finishTransferFlow();
        } else {
            // Message 1 is the UI refresh that onResume also sends after an interrupted transfer.
            sendUiMessage(1);
        }

        // BootReceiver is enabled on every start, not only the first.
        enableBootReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        logger.warn("ReceiverTransferLightClassesActivity", "onResume: is visible? " + isVisible + ", mTotalItemsToTransfer=" +totalItemsToTransfer);

        // The checks run in a fixed order: completion first, then hotspot loss, then interruption.
        // A finished transfer is therefore never shown as broken.
        if (isTransferComplete()) {
            logger.debug("ReceiverTransferLightClassesActivity", "onResume: transfer complete");
            isTransferring = false;
            updateUIForTransferComplete();
            
            logger.warn("ReceiverTransferLightClassesActivity", "onResume: we may need to signal the sender");
            
            // The sender is only told the transfer is complete when data class 8 was selected.
            if (selectedManagers != null && selectedManagers.get(8) ) {
                logger.warn("ReceiverTransferLightClassesActivity", "onResume: signal the sender");
                signalSenderToComplete();
            }
            sendContactSaveSignal();
        } else if (isHotspotInterrupted()) {
            logger.warn("ReceiverTransferLightClassesActivity", "onResume: hotspot was lost");
            updateUiForHotspotBreak();
        } else if (isTransferInterrupted()) {
            logger.debug("ReceiverTransferLightClassesActivity", "onResume: transfer was interrupted");
            isTransferring = false;
            sendUiMessage(1);
            // Message 6 is the same one onError sends for a positive error code.
            sendUiMessage(6);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        
        logger.warn("ReceiverTransferLightClassesActivity", "onPause: mIsVisible? " + isVisible + ", mTotalItemsToTransfer=" +totalItemsToTransfer);
        logger.info("ReceiverTransferLightClassesActivity", "onPause: isFinishing? " + isFinishing());
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        final int totalTransferred = getItemCountTotal();
        
        logger.debug("ReceiverTransferLightClassesActivity", "onStop: so far " + totalTransferred +
                "/" + totalItemsToTransfer + " items transferred. isFinishing? " + isFinishing());
        // When the screen is only hidden, progress is shown in notification 3. Example: 45 of 120
        // items gives (int)4500.0 / 120 = 37 percent. A total of 0 is mapped to 0 to avoid
        // dividing by zero.
        if (!isFinishing()) {
            int progress;
            if (totalItemsToTransfer == 0) {
                progress = 0;
            } else {
                progress = (int) (totalTransferred * 100.0) / totalItemsToTransfer;
            }

            notificationBuilder.setProgress(100, progress, false);
            notificationManager.notify(3, notificationBuilder.build());
            // Clearing the flag means the next isTransferComplete call, for example in onResume,
            // depends only on the item counts.
            checkingDefaultMessagingApp = false;
        } else {
            // A finishing activity drops its listeners here, and onDestroy calls loadData again.
            loadData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logger.debug("ReceiverTransferLightClassesActivity", "onSaveInstanceState mTotalItemsToTransfer=" +totalItemsToTransfer);
        // Restored under the same key in onCreate, so the completion test survives recreation.
        outState.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalItemsToTransfer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.debug("ReceiverTransferLightClassesActivity", "onDestroy()");
        loadData();
        JioSwitchApplication.releaseWifiLock();
    }

    /* ========================================utility methods======================================================= */
    private void sendUiMessage(int... messageData) {
        // The varargs fill what, arg1 and arg2 in that order, and missing values stay 0. For
        // example, sendUiMessage(3, 2, 15) gives what 3, arg1 2 and arg2 15.
        Message message = Message.obtain();
        if(messageData.length > 0) {
            message.what = messageData[0];
        }
        if(messageData.length > 1) {
            message.arg1 = messageData[1];
        }
        if(messageData.length > 2) {
            message.arg2 = messageData[2];
        }
        try {
            uiMessenger.send(message);
        } catch (RemoteException e) {
            logger.warn("ReceiverTransferLightClassesActivity", "problem sending UI update message: " + e.toString());
        }
    }

    private void checkDefaultMessagingApp() {
        logger.debug("ReceiverTransferLightClassesActivity", "checkDefaultMessagingApp: mCheckingDefaultMessagingApp=" + checkingDefaultMessagingApp);
        logger.debug("ReceiverTransferLightClassesActivity", "checkDefaultMessagingApp: sSelectedManagers=" + selectedManagers);
        if(selectedManagers == null) {
            logger.warn("ReceiverTransferLightClassesActivity", "checkDefaultMessagingApp: no selected managers BitSet??? !");
        } else {
            if (selectedManagers.get(8)) {
                DataManager dataManager = transferManagers.get(8);
                // Nothing happens unless the class 8 manager exists and a default messaging app
                // check is pending. With no listener yet, the check is retried and the listener
                // attached if it returns false; with a listener already set, the default app is
                // reset.
                if (dataManager != null && checkingDefaultMessagingApp) {
                    if (dataManager.listener == null) {
                        boolean isCheckingMessaging = setDefaultMessagingApp();
                        logger.debug("ReceiverTransferLightClassesActivity", "checkDefaultMessagingApp: after mCheckingDefaultMessagingApp=" + checkingDefaultMessagingApp);
                        if (!isCheckingMessaging) {
                            dataManager.setListener(this);
                        }
                    } else {
                        resetDefaultMessagingApp();
                    }
                }
            } else {
                logger.info("ReceiverTransferLightClassesActivity", "checkDefaultMessagingApp: messages not being transferred");
            }
        }
    }

    @Override
    public void setupProgress(JioProgressSetupObject progObject) {
        // Progress setup objects from the replication client are ignored on this screen.
        logger.debug("ReceiverTransferLightClassesActivity", "didReceivePrepareToReceive(" +progObject+") - IGNORE ");
    }

    private boolean isTransferComplete() {
        int totalTransferred = getItemCountTotal();
        logger.debug("ReceiverTransferLightClassesActivity", "transferComplete? totalTransferred=" + totalTransferred + ", mTotalItemsToTransfer=" +totalItemsToTransfer+ ", mCheckingDefaultMessagingApp=" +checkingDefaultMessagingApp);

        // Completion needs an exact match of counts and no pending messaging app check. For
        // example, 120 of 120 items with the check still pending returns false.
        return (totalTransferred == totalItemsToTransfer && !checkingDefaultMessagingApp);
    }

    @Override
    public void transferClassItemProgress(int iDataClass, int progress) {
        logger.debug("ReceiverTransferLightClassesActivity", "transferClassItemProgress(" +iDataClass+ "," +progress+ ")");
        // Counts are updated before message 3, which carries the data class in arg1 and its
        // progress in arg2.
        updateItemCount(iDataClass, progress);
        addCounts(iDataClass, progress);
        sendUiMessage(3, iDataClass, progress);

        // throttle the overall progress updates
        if ((System.currentTimeMillis() - lastProgressUpdateTime) >= 200) {
            sendUiMessage(2, getItemCountTotal());
            lastProgressUpdateTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onClassDefinitionsExchanged() {
        // Only logged; the heavy screen decision is made in onShowScreen.
        logger.warn("ReceiverTransferLightClassesActivity", "didReceiveExchangeClassDefinitions: should we be showing the heavy data screen? " + (showHeavyScreen? "YES" : "NO") );
    }

    @Override
    public void onShowScreen(int iScreen) {
        logger.debug("ReceiverTransferLightClassesActivity", "didReceiveShowScreen(" +iScreen+ ") mCheckingDefaultMessagingApp=" +checkingDefaultMessagingApp);
        // Screen 1 resets the transfer state and then starts the heavy classes list activity from
        // a new thread. Screen 2 closes the log and ends the flow. Other screen values are only
        // logged.
        if(iScreen == 1) {
            logger.debug("ReceiverTransferLightClassesActivity", "didReceiveShowScreen: HEAVY");
            showHeavyScreen = true;
            logger.debug("ReceiverTransferLightClassesActivity", "didReceiveShowScreen: before sDataClasses=" +dataClasses);
           
            initTransferState(false,false);

            // start the heavy data screen from a background thread
            Intent intent = new Intent(ReceiverTransferLightClassesActivity.this, ReceiverListHeavyClassesActivity.class);
            ReceiverTransferLightStartRunnable receiverTransferStartRunnable = new ReceiverTransferLightStartRunnable(this, intent);
            new Thread(receiverTransferStartRunnable).start();

        
        } else if(iScreen == 2) {
            logger.debug("ReceiverTransferLightClassesActivity", "didReceiveShowScreen: RECOMMENDED_APPS");
            finaliseTransferLog();

            cancelTransferNotification();

            finishTransferFlow();
        }
    }

    @Override
    public void transferCompleteForDataClass(int iDataClass, int errorCode) {
        int totalTransferred = getItemCountTotal();
        logger.debug("ReceiverTransferLightClassesActivity", "transferCompleteforDataClass(" +iDataClass+ "," +errorCode+ ") transfer status " +totalTransferred+ "/" + totalItemsToTransfer);

        // Message 2 carries the total in arg1 and message 4 the finished class with arg2 0. The
        // error code is only logged.
        sendUiMessage(2, totalTransferred);
        sendUiMessage(4, iDataClass, 0);
        
        if(isTransferComplete()) {
            logger.warn("ReceiverTransferLightClassesActivity", "transferCompleteForDataClass(" +iDataClass+ ") sSelectedManagers=" + selectedManagers);
            // When class 8 was selected, the sender is signalled before message 5 shows
            // completion.
            if(selectedManagers.get(8) ) {
                signalSenderToComplete();
            }
            sendUiMessage(5);
            sendContactSaveSignal();
        }
    }

    @Override
    public void onTransferCancelled() {
        logger.debug("ReceiverTransferLightClassesActivity", "didReceiveTransferCancel: mIsTransferring? " + isTransferring + ", mCheckingDefaultMessagingApp? " + checkingDefaultMessagingApp);
        // The cancellation comment is only added to the log when a transfer was actually running.
        if(isTransferring) {
            addComment("Cancelled during data transfer.");
        }
        isTransferring = false;
        finaliseTransferLog();
        cancelTransferNotification();
        stopReplication();
        // With no messaging app check pending and an invalid UI, finishing is deferred by setting
        // cancelPending. Otherwise the flow ends now.
        if (!checkingDefaultMessagingApp && !isUiValid()) {
            cancelPending = true;
        } else {
            logger.debug("ReceiverTransferLightClassesActivity", "didReceiveTransferCancel() mTransferLogServiceConnected? " + transferLogServiceConnected);
            finishTransferFlow();
        }
        // Sent on both branches; the flag inside stops a second service start.
        sendContactSaveSignal();
    }

    private void signalSenderToComplete() {
        logger.debug("ReceiverTransferLightClassesActivity", "signalSenderToComplete");
        JioReplicationClient.getInstance().sendTransferComplete();
    }

    @Override
    public void onTransferCompleted() {
        logger.debug("ReceiverTransferLightClassesActivity", "didReceiveTransferComplete() LIGHT DATA COMPLETED? mCheckingDefaultMessagingApp=" +checkingDefaultMessagingApp);

        // While the messaging app check is pending, isTransferring stays true, so a later cancel
        // still records the comment.
        if (!checkingDefaultMessagingApp) {
            isTransferring = false;
        }
    }

    @Override
    public void onError(int errorCode) {
        logger.warn("ReceiverTransferLightClassesActivity", "Transfer Error #" + errorCode);
        // Only positive codes show message 6; zero or negative codes are just logged. The app is
        // marked idle in every case.
        if (errorCode > 0) {
            sendUiMessage(6);
        }
        JioSwitchApplication.setAppIdle();
    }

    @Override
    public void onButtonClicked(Button button) {
        logger.debug("ReceiverTransferLightClassesActivity", "onButtonPressed(" + button + ")");
        // Buttons are routed by their tag resource id, and unknown tags go to the base class.
        switch (getButtonTag(button)) {
            case R.string.button_continue:
                logger.debug("ReceiverTransferLightClassesActivity", "heavy not supported yet, go straight to log posting");
                finaliseTransferLog();
                cancelTransferNotification();
                finishTransferFlow();
                break;

            case R.string.button_cancel:
                logger.debug("ReceiverTransferLightClassesActivity", "does user really want to cancel the transfer?");
                showTransferCancelDialog();
                break;

            // Both of these keep the transfer running without any action.
            case R.string.dialog_cancel_transfer_continue_button:
            case R.string.exit_confirm_no:
                logger.debug("ReceiverTransferLightClassesActivity", "continue transfer - do nothing, the transfer will continue");
                break;

            // The sender is told to cancel before replication is stopped, then the flow finishes
            // and the contact save signal is sent.
            case R.string.dialog_cancel_transfer_cancel_button:
                isTransferring = false;
                logger.debug("ReceiverTransferLightClassesActivity", "cancel transfer - update the UI - switch to the log posting list");
                addComment("Cancelled during data transfer.");

                logger.debug("ReceiverTransferLightClassesActivity", "cancel transfer - signalSenderToCancel");
                signalSenderToCancel();
                logger.debug("ReceiverTransferLightClassesActivity", "cancel transfer - finaliseTransferLog");
                finaliseTransferLog();
                logger.debug("ReceiverTransferLightClassesActivity", "cancel transfer - cancelTransferNotification");
                cancelTransferNotification();
                logger.debug("ReceiverTransferLightClassesActivity", "cancel transfer - stopReplication");
                stopReplication();

                finishTransferFlow();

                sendContactSaveSignal();
                break;

            // A broken transfer and a hotspot failure both restart the activity flow, while a lost
            // connection goes to connection control.
            case R.string.dialog_broken_transfer_ok_button:
                addComment("Break during data transfer.");
                finaliseTransferLog();
                cancelTransferNotification();
                stopReplication();
                gotoActivityRestart();
                sendContactSaveSignal();
                break;

            case R.string.dialog_connection_loss_ok_button:
                addComment("Connection lost during data transfer.");
                finaliseTransferLog();
                cancelTransferNotification();
                stopReplication();
                gotoConnectionControl();
                sendContactSaveSignal();
                break;

            case R.string.dialog_hotspot_failure_button:
                logger.debug("ReceiverTransferLightClassesActivity", "onButtonPressed: " + "dialog_hotspot_failure_button");
                addComment("HotSpot failed.");
                finaliseTransferLog();
                cancelTransferNotification();
                stopReplication();
                gotoActivityRestart();
                sendContactSaveSignal();
                break;

            // Exit signals the sender, closes the log and starts the contact save before the app
            // exits.
            case R.string.exit_confirm_yes:
                logger.debug("ReceiverTransferLightClassesActivity", "user wants to exit the transfer?");
                signalSenderToCancel();
                finaliseTransferLog();
                sendContactSaveSignal();
                cancelTransferNotification();
                exitApp();
                break;
            default:
                super.onButtonClicked(button);
                break;
        }
    }

    @SuppressLint({ "NewApi", "InlinedApi" })
    private void updateUIForTransferComplete() {
        logger.debug("ReceiverTransferLightClassesActivity", "updateUIForTransferComplete()");
        // Sends the same total-then-done pair (messages 2 and 5) that transferCompleteForDataClass
        // sends on completion.
        sendUiMessage(2, getItemCountTotal());
        sendUiMessage(5);
    }

    /* ***************************** class specific methods******************** */
    @Override
    protected void setupViews() {
        logger.debug("ReceiverTransferLightClassesActivity", "addListeners sHotspotSupported? " + hotspotSupported + ", transfer type: " +  transferType);
        JioReplicationClient replicationClient = JioReplicationClient.getInstance();
        // This activity becomes both the progress and the device discovery listener of the shared
        // client; loadData removes both.
        replicationClient.setClientListener((ProgressListener) this);
        replicationClient.setDeviceDiscoveryListener((PeerDeviceListener) this);

        // The hotspot receiver or the connection listener is registered depending on hotspot
        // support, and loadData unregisters both either way.
        if(hotspotSupported) {
            registerWifiApReceiver();
        } else {
            registerConnectionListener(true);
        }
    }

    @Override
    protected void loadData() {
        JioReplicationClient replicationClient = JioReplicationClient.getInstance();
        replicationClient.unsetDeviceDiscoveryListener((PeerDeviceListener) this);
        replicationClient.unsetClientListener((ProgressListener) this);
        unregisterConnectionListener();
        unregisterWifiApReceiver();
    }

    private void enableBootReceiver() {
        // The component state persists across restarts, and DONT_KILL_APP keeps the running
        // process alive through the change.
        ComponentName receiver = new ComponentName(getApplicationContext(), BootReceiver.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
    
    private void sendContactSaveSignal(){
        logger.debug("ReceiverTransferLightClassesActivity", "sendContactSaveSignal: isContactSaveSingnalSent? " + contactSaveSignalSent);
        // The flag is set before the service starts and is not saved in onSaveInstanceState, so a
        // recreated activity can send the signal again.
        if(!contactSaveSignalSent){
            contactSaveSignalSent = true;
            JioSwitchApplication.startContactSaveService(2);
        }
    }

}
