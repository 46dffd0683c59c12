/*
 * Drives the sender's screen for choosing which data classes, including a set of apps, go to a
 * peer device, and then hands off to the transfer activity. onCreate either restores a resumed
 * transfer from file or shows a fresh list and starts a worker thread. UI changes from other
 * threads are queued through a Messenger as numbered messages. Button taps, app-selection
 * callbacks and replication-client callbacks all adjust the shared dataClasses, totals and
 * isTransferring state kept in the base activity. Listeners are attached in onResume through
 * setupViews and detached in onPause through loadData once the activity is finishing.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Button;



import com.zenlerio.jio.jiocore.JioClassDefinitions;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.managers.DataManager;
import com.zenlerio.jio.jiocore.managers.JioAppManager.AppDescription;
import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.DataClassInfo;
import com.zenlerio.jio.switchapp.ui.elements.DataClassCheckBox;
import com.zenlerio.jio.switchapp.ui.transfer.AppSelectionFragment;
import com.zenlerio.jio.switchapp.ui.transfer.AppSelectionListener;
import com.zenlerio.jio.switchapp.ui.transfer.CancelTransferListener;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassListFragment;
import com.zenlerio.jio.switchapp.ui.transfer.ExitDialogListener;
import com.zenlerio.jio.switchapp.ui.transfer.HotspotFailureListener;
import com.zenlerio.jio.switchapp.ui.transfer.OnButtonPressedListener;
import com.zenlerio.jio.switchapp.utils.GoogleAnalyticsHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sender-side selection screen that reacts to checkbox toggles, app picks, dialog buttons and
 * replication-client events, and starts SenderTransferHeavyClassesActivity once the user sends or
 * skips.
 */
public class SenderListHeavyClassesActivity
        extends BasePeerTransferActivity
        implements ExitDialogListener,
                   HotspotFailureListener, CancelTransferListener,
                   AppSelectionListener, OnButtonPressedListener {

    /**
     * One shared logger; every call here passes the class name as its tag.
     */
    static final Logger log = Logger.getInstance();

    /**
     * Analytics helper used only to record events for the skip and send buttons.
     */
    private static final GoogleAnalyticsHelper soundPlayer = GoogleAnalyticsHelper.getInstance();

    /**
     * Label of the target device from the intent extras, or "" after onCreate when absent; used as
     * the display name whenever remoteDevice is null.
     */
    String peerName;

    //app selection
    protected ArrayList<AppDescription> appDescriptions;

    // whether an interrupted transfer is being resumed
    private boolean resuming = false;

    /**
     * Messages sent here reach SenderListHeavyHandler, which receives what=1 for a list refresh, 2
     * to show the wait state and 3 to hide it. Because of this, methods running on worker threads
     * can request UI changes without touching views themselves.
     */
    private final Messenger uiMessenger = new Messenger(new SenderListHeavyHandler(this));

    /**
     * Passes the class name to the base activity.
     */
    public SenderListHeavyClassesActivity() {
        super("SenderListHeavyClassesActivity");
    }

    /**
     * Called when the app picker reports a new selection. It stores the apps and the new item and
     * byte totals, then closes the picker overlay if it is showing. It updates the apps row count
     * in the list fragment and selects the apps data class only when at least one app was chosen.
     * For example, 0 apps deselects the apps class and shows a count of 0, while 3 apps selects it
     * and shows 3. Last, it queues a list refresh and updates the time estimate with the new byte
     * total.
     */
    @Override
    public void onAppSelectionChanged(long byteSize, int numItems,
                                      ArrayList<AppDescription> appDescriptions) {
        this.appDescriptions = appDescriptions;
        this.totalItemsToTransfer = numItems;
        this.totalBytesToTransfer = byteSize;

        // "APPLIST" is the tag the show_app_list button gives the picker; both the back stack
        // entry and the fragment are removed.
        Fragment appListFragment = this.getSupportFragmentManager().findFragmentByTag("APPLIST");
        if (appListFragment != null) {
            this.getSupportFragmentManager().popBackStack();

            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.remove(appListFragment).commit();
        }

        DataClassListFragment fragment = (DataClassListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            log.info("SenderListHeavyClassesActivity",
                    "onCallback() updateTransferTimeEstimate(" + totalBytesToTransfer + ")");
            // A null selection is shown as a count of 0 rather than failing on size().
            fragment.updateItemCount(getResources().getString(R.string.data_type_apps),
                    this.appDescriptions == null ? 0 : this.appDescriptions.size());
        }

        //Delete app data class if no apps.
        if (this.appDescriptions == null || this.appDescriptions.size() == 0) {
            // The apps class is found by comparing labels with the localized apps string, so a
            // label change in resources must match on both sides.
            for(DataClassInfo dataClassInfo : getDataClasses(true, false)) {
                if(dataClassInfo.getLabel().equals(getResources().getString(R.string.data_type_apps))) {
                    dataClassInfo.setSelected(false);
                }
            }
        }

        //Add app data class if there are apps.
        if (this.appDescriptions != null && this.appDescriptions.size() > 0) {
            for(DataClassInfo dataClassInfo : getDataClasses(true, false)) {
                if(dataClassInfo.getLabel().equals(getResources().getString(R.string.data_type_apps))) {
                    dataClassInfo.setSelected(true);
                }
            }
        }

        // This only queues the refresh, so the estimate update below runs before the handler
        // redraws the list.
        updateFragment();
        if (fragment != null) {
            fragment.updateTransferTimeEstimate(totalBytesToTransfer);
        }
    }

    /**
     * When the app picker is open, back closes only the picker and keeps the selection screen;
     * otherwise the base activity's back handling runs.
     */
    @Override
    public void onBackPressed() {
        Fragment appListFragment = this.getSupportFragmentManager().findFragmentByTag("APPLIST");
        if (appListFragment != null) {
            this.getSupportFragmentManager().popBackStack();

            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.remove(appListFragment).commit();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks the UI handler to redraw the list from the current dataClasses; safe to call from a
     * worker thread because it only queues message 1.
     */
    @Override
    protected void updateFragment() {

        log.info("SenderListHeavyClassesActivity", "updateFragment: sDataClasses=" + dataClasses);
        // update UI
        Message m = Message.obtain();
        // A RemoteException is only logged, so a failed send leaves the screen unchanged.
        m.what = 1;
        try {
            uiMessenger.send(m);
        } catch (RemoteException e) {
            log.warn("SenderListHeavyClassesActivity", "problem sending UI update message: " + e.toString());
        }
    }

    /**
     * Queues message 2 carrying the timestamp, boxed as a Long, so the handler can show the wait
     * state for this request.
     */
    @Override
    protected void turnOnPleaseWait(long timestamp) {
        log.info("SenderListHeavyClassesActivity", "turnOnPleaseWait");
        Message m = Message.obtain();
        m.what = 2;
        m.obj = timestamp;
        try {
            uiMessenger.send(m);
        } catch (RemoteException e) {
            log.warn("SenderListHeavyClassesActivity", "problem sending UI update message: " + e.toString());
        }
    }

    /**
     * Queues message 3 with the timestamp of the wait state that should now end.
     */
    @Override
    protected void turnOffPleaseWait(long timestamp) {
        log.info("SenderListHeavyClassesActivity", "turnOffPleaseWait");
        Message m = Message.obtain();
        m.what = 3;
        m.obj = timestamp;
        try {
            uiMessenger.send(m);
        } catch (RemoteException e) {
            log.warn("SenderListHeavyClassesActivity", "problem sending UI update message: " + e.toString());
        }
    }

    /**
     * Builds a new list fragment from scratch each time. It splits dataClasses into supported and
     * unsupported lists and passes them, together with the current item and byte totals and the
     * target device name, as arguments.
     */
    @Override
    protected Fragment getCurrentFragment() {
        ArrayList<DataClassInfo> supportedDataClassArrayList = getDataClasses(true,
            false);
        ArrayList<DataClassInfo> notSupportedDataClassArrayList = getDataClasses(false,
            false);

        log.debug("SenderListHeavyClassesActivity",
            "createFragment: supportedDataClassArrayList=" + supportedDataClassArrayList);
        log.debug("SenderListHeavyClassesActivity",
            "createFragment: notSupportedDataClassArrayList="
                + notSupportedDataClassArrayList);
        log.debug("SenderListHeavyClassesActivity",
            "createFragment: mRemoteDevice=" + remoteDevice);
        log.debug("SenderListHeavyClassesActivity",
            "createFragment: mAllJoynPeerDevice=" + peerDevice);
        log.debug("SenderListHeavyClassesActivity",
            "createFragment: mTotalBytesToTransfer=" + totalBytesToTransfer);

        Bundle params = new Bundle();
        // Prefers the discovered remote device's display name and falls back to peerName, which
        // onCreate never leaves null.
        String targetDeviceName = remoteDevice == null ? peerName : remoteDevice.getDisplayName();
        params.putString("com.zenlerio.jio.jioswitch.target_group_name",
            targetDeviceName);
        // Fixed transfer type 0 and transfer class 1 are passed as they stand to the fragment.
        params.putInt("com.zenlerio.jio.jioswitch.transfer_type",
            0);
        params.putInt("com.zenlerio.jio.jioswitch.transfer_class", 1);

        params.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", totalItemsToTransfer);
        params.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", totalBytesToTransfer);
        params.putParcelableArrayList("com.zenlerio.jio.jioswitch.transferable_data_classes",
            supportedDataClassArrayList);
        params.putParcelableArrayList("com.zenlerio.jio.jioswitch.non_transferable_data_classes",
            notSupportedDataClassArrayList);

        return DataClassListFragment.newInstance(params);
    }

    /**
     * Marks the app active, reads the target device and resume flag from the extras, and shows the
     * transfer notification. It then follows one of two paths. For a resume whose saved state
     * loads, it goes straight to transfer monitoring. Otherwise it shows the wait state, adds the
     * first list fragment and starts a worker thread. In both cases the replication client is
     * started if it is not already bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.info("SenderListHeavyClassesActivity", "onCreate");
        if (!JioSwitchApplication.isAppActive()) {
            JioSwitchApplication.setAppActive();
        }

        String extraPeerId = null;
        Bundle extras = getIntentExtras();
        if (extras != null) {
            extraPeerId = extras.getString("com.zenlerio.jio.jioswitch.target_device_id");

            // Uses the current value, false, as the default, so a missing extra means a fresh
            // transfer.
            resuming = extras.getBoolean("com.zenlerio.jio.jioswitch.transfer_resume", resuming);
            log.warn("SenderListHeavyClassesActivity",
                    "onCreate: mPeerName=" + peerName);
            log.warn("SenderListHeavyClassesActivity",
                    "onCreate: mAllJoynPeerDevice=" + peerDevice);
            // The name and device are read after the first log lines, so those lines show the
            // values from before this intent was read.
            peerName = extras.getString("com.zenlerio.jio.jioswitch.target_device_label");
            peerDevice = extras.getParcelable("com.zenlerio.jio.jioswitch.target_device");
            log.warn("SenderListHeavyClassesActivity",
                    "onCreate: mPeerName=" + peerName);
            log.warn("SenderListHeavyClassesActivity",
                    "onCreate: mAllJoynPeerDevice=" + peerDevice);
        }

        // Ensures getCurrentFragment and gotoTransferEnd never put a null device label into their
        // bundles.
        if (peerName == null) {
            peerName = "";
        }

        log.debug("SenderListHeavyClassesActivity",
                "onCreate: from Intent extras ... target peerId=" + extraPeerId +
                        ", resuming? " + (resuming ? "YES" : "NO"));

        showTransferNotification(this.getClass());


        log.debug("SenderListHeavyClassesActivity",
                "onCreate: resuming? " + resuming);
        if (resuming) {
            log.debug("SenderListHeavyClassesActivity",
                    "onCreate: initTransferStateFromFile");
            // If saved sender state cannot be loaded, resuming becomes false and the
            // fresh-selection path below runs instead.
            resuming = initSenderStateFromFile();
        }

        if (resuming) {
            log.debug("SenderListHeavyClassesActivity",
                    "onCreate: updateUIForTransferMonitoring");
            updateUIForTransferMonitoring();
        } else {
            long timestamp = System.currentTimeMillis();
            log.warn("SenderListHeavyClassesActivity",
                    "onCreate: turnOnPleaseWait: " + timestamp);
            turnOnPleaseWait(timestamp);
            // The first list is built here, before the worker thread below rebuilds dataClasses.
            if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
                // Adds the fragment only when the container is empty, so a recreated activity that
                // already restored its fragment does not get a second list stacked on top.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, getCurrentFragment()).addToBackStack(null).commit();
            }

            // Set before the worker starts, so a cancel arriving during setup is logged as a
            // cancelled transfer.
            isTransferring = true;
            Runnable normalRunnable = new SenderListHeavyPleaseWaitRunnable(this);
            new Thread(normalRunnable).start();
        }

        // Starts the replication client only if it is not bound yet, so repeated onCreate calls do
        // not start it again.
        if (!JioReplicationClient.getInstance().isEngineBound()) {
            JioReplicationClient.getInstance().start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.debug("SenderListHeavyClassesActivity", "onResume()");
        // A cancelled transfer or a lost hotspot takes priority, and listeners and monitoring are
        // set up only when neither happened. cancelTransferNotification runs in every case.
        if (isTransferCancelled()) {
            log.info("SenderListHeavyClassesActivity",
                    "onResume: transfer was cancelled");
            finishTransferFlow();
        } else if (isHotspotInterrupted()) {
            log.warn("SenderListHeavyClassesActivity",
                    "onResume: hotspot was lost");
            updateUiForHotspotBreak();
        } else {
            this.setupViews();
        }
        cancelTransferNotification();
    }

    /**
     * When the user merely leaves the screen, notification 3 is posted to keep the transfer
     * visible. When the activity is finishing, loadData detaches the listeners that setupViews
     * attached in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        log.warn("SenderListHeavyClassesActivity",
                "onPause: isFinishing? " + isFinishing());
        if (!isFinishing()) {
            notificationManager.notify(3,
                    notificationBuilder.build());
        } else {
            loadData();
        }
    }

    /**
     * Counterpart of the setAppActive call in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        JioSwitchApplication.setAppIdle();
    }

    /**
     * Runs only when the exchanged class definitions are not light. The follow-up work runs on a
     * new thread rather than on the callback's thread.
     */
    @Override
    public void onClassDefinitionsExchanged() {
        if (!JioClassDefinitions.getInstance().isLight()) {
            log.warn("SenderListHeavyClassesActivity",
                    "didReceiveExchangeClassDefinitions");
            Runnable runnable = new SenderListHeavyExchangeRunnable(this);
            new Thread(runnable).start();
        }
    }

    /**
     * Dispatches on the string resource id stored as the button's tag. The exit, cancel, failure
     * and loss paths each add a comment and finalise the transfer log before leaving this screen,
     * and each clears the notification. Ids not handled here go to the base activity.
     */
    @Override
    public void onButtonClicked(Button b) {
        switch (getButtonTag(b)) {
            // Exit finalises the log before the service is told to cancel, which is the reverse of
            // the cancel-dialog path below.
            case R.string.exit_confirm_yes:
                addComment("User exit during media transfer.");
                finaliseTransferLog();
                cancelTransferNotification();
                stopTransferService();
                exitApp();
                break;

            case R.string.exit_confirm_no:
                // do nothing
                break;

            // This only shows the confirmation dialog; the transfer is actually stopped by the
            // dialog's cancel button.
            case R.string.button_cancel:
                log
                        .debug("SenderListHeavyClassesActivity",
                                "ask user if they really want to cancel the transfer?");
                showTransferCancelDialog();
                break;

            // Stops the transfer service first, then closes the log and notification, then leaves
            // the transfer flow.
            case R.string.dialog_cancel_transfer_cancel_button:
                log
                        .warn("SenderListHeavyClassesActivity",
                                "cancel transfer");
                addComment("Cancelled media transfer.");
                stopTransferService();
                finaliseTransferLog();
                cancelTransferNotification();
                finishTransferFlow();
                break;

            case R.string.dialog_cancel_transfer_continue_button:
                break;

            // Hotspot failure and broken transfer both restart the flow, while a connection loss
            // below goes to connection control instead.
            case R.string.dialog_hotspot_failure_button:
                addComment("Hotspot failure during media transfer.");
                finaliseTransferLog();
                cancelTransferNotification();
                log
                        .warn("SenderListHeavyClassesActivity",
                                "onButtonPressed: dialog_hotspot_failure_button");
                gotoActivityRestart();
                break;

            case R.string.dialog_broken_transfer_ok_button:
                addComment("Break during media transfer.");
                finaliseTransferLog();
                cancelTransferNotification();
                gotoActivityRestart();
                break;

            case R.string.dialog_connection_loss_ok_button:
                addComment("Connection loss during media transfer.");
                finaliseTransferLog();
                cancelTransferNotification();
                gotoConnectionControl();
                break;

            case R.string.transfer_skip_heavy:
                log.warn("SenderListHeavyClassesActivity",
                    "SKIP MEDIA - GO TO RECOMMENDED APPS - we are no longer transferring");
                // This is cleared before finaliseTransferLog, so a later onTransferCancelled does
                // not replace the skip reason with the cancel reason.
                isTransferring = false;

                addComment("Skipped Photos, Videos and Music.");
                finaliseTransferLog();
                cancelTransferNotification();
                // Reports progress code 2 to the replication client before moving to the end
                // screen with the skip flag set.
                JioReplicationClient.getInstance().sendTransferProgress(2);
                gotoTransferEnd("com.zenlerio.jio.jioswitch.transfer_skip");

                soundPlayer.trackEvent(getResources().
                        getStringArray(R.array.hds_skip_button),
                        getApplicationContext());
                break;

            case R.string.transfer_start:
                updateUIForTransferMonitoring();
                soundPlayer.trackEvent(getResources().
                        getStringArray(R.array.hds_send_button),
                        getApplicationContext());
                break;

            // Opens the app picker over the list, seeded with the apps already held by transfer
            // manager 11 and the current totals. The "APPLIST" tag lets back and
            // onAppSelectionChanged find and close it.
            case R.string.show_app_list:
                ArrayList alreadySelected = BasePeerTransferActivity.transferManagers.get(
                        11).getAppList();

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                AppSelectionFragment f = AppSelectionFragment.newInstance(totalBytesToTransfer, totalItemsToTransfer,
                        appDescriptions, alreadySelected);
                transaction.add(R.id.selectionlistcontainer, f, "APPLIST");
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            default:
                super.onButtonClicked(b);
                break;
        }
    }

    /**
     * Adds the cancel comment only while a transfer was in progress, so a skip that already
     * cleared isTransferring keeps its own reason. If the UI cannot be changed right now, it sets
     * cancelPending instead of finishing the flow.
     */
    @Override
    public void onTransferCancelled() {
        if (isTransferring) {
            addComment("Cancelled media transfer.");
        }
        isTransferring = false;
        finaliseTransferLog();
        cancelTransferNotification();
        if (isUiValid()) {
            finishTransferFlow();
        } else {
            cancelPending = true;
        }
    }

    /**
     * Asks the replication client to cancel; the local UI teardown is left to the caller.
     */
    private void stopTransferService() {
        JioReplicationClient.getInstance().sendTransferCancel();
    }

    /**
     * Prepares the chosen data for sending and hands off to the transfer screen. Selected apps are
     * given to manager 11, and their data class is set up with the app count and the summed file
     * sizes. The selected supported classes are then recalculated. Finally, a worker thread is
     * started with the intent for SenderTransferHeavyClassesActivity.
     */
    private void updateUIForTransferMonitoring() {
        log.warn("SenderListHeavyClassesActivity",
                "updateUIForTransferMonitoring: mRemoteDevice=" + remoteDevice);
        log.warn("SenderListHeavyClassesActivity",
                "updateUIForTransferMonitoring: mPeerIsAndroid? "
                        + (peerType == 1));

        // hand the selected apps and their total size to the app data manager
        if (appDescriptions != null) {
            DataManager mgr = transferManagers.get(11);
            long appTransferSize = 0;
            for (AppDescription info : appDescriptions) {
                File file = new File(info.getFilePath());
                // File.length returns 0 for a missing file, so an absent APK adds nothing. For
                // example, files of 3000000 and 1500000 bytes give 4500000.
                appTransferSize += file.length();
            }
            mgr.setAppDescriptions(appDescriptions);
            initDataClass(11, appDescriptions.size(),
                    appTransferSize);
        }


        updateSelectedSupportedLocalDataClasses();

        log.debug("SenderListHeavyClassesActivity",
                "updateUIForTransferMonitoring: sDataClasses=" + dataClasses);
        log.debug("SenderListHeavyClassesActivity",
                "updateUIForTransferMonitoring: sSelectedManagers=" + selectedManagers);

        Intent i = new Intent(this, SenderTransferHeavyClassesActivity.class);
        Runnable normalRunnable = new SenderListHeavyTransferRunnable(this, i);
        new Thread(normalRunnable).start();
    }

    /**
     * Get progress setup as JSON object.
     *
     * @return the progress setup as a JSON string
     */
    final String getProgressSetup() {
        // Builds the progress setup JSON that describes what is left to send. The item and byte
        // totals are recalculated from each class's remaining counts, and each class's totals are
        // rewritten in place.
        JSONObject jso = new JSONObject();

        try {
            log.debug("SenderListHeavyClassesActivity",
                    "getProgressSetup: mTotalBytesToTransfer=" + totalBytesToTransfer);
            jso.put("data.type",
                    101);
            jso.put("progress.setup.key.transfer.type",
                    1);
            // Both totals are reset here and rebuilt only from the classes in the selected list,
            // so the values from before this call are discarded.
            totalItemsToTransfer = 0;
            totalBytesToTransfer = 0;
            log.debug("SenderListHeavyClassesActivity",
                    "getProgressSetup: sDataClasses=" + dataClasses);
            if (dataClasses != null) {
                JSONArray selectedDataClasses = new JSONArray();
                JSONArray skippedDataClasses = new JSONArray();
                for (DataClassInfo curDataClass : dataClasses.values()) {

                    int itemProgress = curDataClass.getItemsSent();
                    int itemTotal = curDataClass.getItemsTotal();
                    long byteProgress = curDataClass.getBytesSent();
                    long byteTotal = curDataClass.getBytesTotal();
                    log.debug("SenderListHeavyClassesActivity",
                            "getProgressSetup: itemProgress=" + itemProgress
                                    + "/" + itemTotal + ", byteProgress="
                                    + byteProgress + "/" + byteTotal);
                    // Each pass rewrites the class totals to what is still left, so after this
                    // call getItemsTotal and getBytesTotal hold the remaining counts, not the
                    // original ones. For example, 10 items with 4 done becomes a total of 6, and
                    // 500 bytes with 200 done becomes 300.
                    int itemRemaining = itemTotal - itemProgress;
                    long byteRemaining = byteTotal - byteProgress;
                    curDataClass.setItemsTotal(itemRemaining);
                    curDataClass.setBytesTotal(byteRemaining);

                    boolean selected = curDataClass.isSelected();
                    // isSupported decides membership in the skipped list; a class that is neither
                    // selected with items nor supported goes into neither list.
                    boolean skipped = curDataClass.isSupported();

                    JSONObject dataClass = curDataClass.toJSONObject();
                    // The test uses the original itemTotal, so a selected class whose items are
                    // all sent still goes into the selected list and adds 0 remaining items.
                    if (selected && itemTotal > 0) {
                        totalItemsToTransfer += itemRemaining;
                        totalBytesToTransfer += byteRemaining;
                        selectedDataClasses.put(dataClass);
                    } else if (skipped) {
                        skippedDataClasses.put(dataClass);
                    }
                }
                jso.put("progress.setup.key.list",
                        selectedDataClasses);
                jso.put("progress.setup.key.skipped.list",
                        skippedDataClasses);
            }
            // With dataClasses null, the count and bytes are both 0 and the two lists are left
            // out.
            jso.put("data.count", totalItemsToTransfer);
            jso.put("data.bytes", totalBytesToTransfer);
            JioProgressSetupObject obj = new JioProgressSetupObject(jso);
            log.info("SenderListHeavyClassesActivity",
                    "getProgressSetup: setupObject=" + obj.toJsonString());

            log.warn("SenderListHeavyClassesActivity",
                    "getProgressSetup: from intent ... transfer is resuming? "
                            + (resuming ? "YES" : "NO"));
            // The second update runs only when the first returns false, because of the
            // short-circuit ||; the result is used only for logging.
            boolean transferIsResuming = updateTotalsExpectedLocalDataClasses(obj)
                    || updateNotTransferringLocalDataClasses(obj);
            log.warn("SenderListHeavyClassesActivity",
                    "getProgressSetup: from data ... transfer is resuming? "
                            + (transferIsResuming ? "YES" : "NO"));

        } catch (JSONException e) {
            // On a JSON error the partly built object is still returned as a string.
            log.warn("SenderListHeavyClassesActivity",
                    "getProgressSetup: problem creating progress setup: "
                            + e.toString());
        }
        return jso.toString();
    }

    /**
     * Only positive error codes trigger a UI update posted to the main handler; zero and negative
     * codes are only logged.
     */
    @Override
    public void onError(int err_code) {
        log.warn("SenderListHeavyClassesActivity", "Transfer Error #"
                + err_code);

        if (err_code > 0) {
            mainHandler.post(new SenderListHeavyUpdateRunnable(this));
        }
    }

    /**
     * Opens the transfer screen with the original intent extras, or a new bundle if there were
     * none, plus the target label and device. The given key is set to true, which for the skip
     * button tells the next screen that media was skipped.
     */
    private void gotoTransferEnd(String key) {
        log.info("SenderListHeavyClassesActivity", "gotoSenderTransferEnd("
                + key + ") mRemoteDevice=" + remoteDevice);
        log.info("SenderListHeavyClassesActivity", "gotoSenderTransferEnd("
                + key + ") mAllJoynPeerDevice=" + peerDevice);
        Bundle args = getIntentExtras();
        if (args == null) {
            args = new Bundle();
        }
        String targetDeviceName = remoteDevice == null ? peerName
                : remoteDevice.getDisplayName();
        args.putString("com.zenlerio.jio.jioswitch.target_device_label",
                targetDeviceName);
        args.putParcelable("com.zenlerio.jio.jioswitch.target_device", peerDevice);
        args.putBoolean(key, true);

        Intent intent = new Intent(this,
                SenderTransferHeavyClassesActivity.class);
        intent.putExtras(args);
        startActivityIntent(intent, true);
    }

    /**
     * Registers this activity for client and device-discovery callbacks. It watches the Wi-Fi
     * hotspot when hotspots are supported and otherwise registers a connection listener.
     */
    @Override
    protected void setupViews() {
        log.debug("SenderListHeavyClassesActivity",
                "addListeners sHotspotSupported? " + hotspotSupported
                        + ", transfer type: " + transferType);

        JioReplicationClient c = JioReplicationClient.getInstance();
        c.setClientListener(this);
        c.setDeviceDiscoveryListener(this);
        if (hotspotSupported) {
            registerWifiApReceiver();
        } else {
            registerConnectionListener(true);
        }
    }

    /**
     * Undoes setupViews by removing both client listeners and unregistering both the hotspot
     * receiver and the connection listener, whichever of the two was registered.
     */
    @Override
    protected void loadData() {
        JioReplicationClient c = JioReplicationClient
                .getInstance();
        c.unsetDeviceDiscoveryListener(this);
        c.unsetClientListener(this);
        unregisterWifiApReceiver();
        unregisterConnectionListener();
    }

    /**
     * Recalculates the selected supported classes, which also updates totalBytesToTransfer, and
     * then passes the new byte total to the list fragment's time estimate if the fragment is
     * present.
     */
    @Override
    public void onDataClassToggled(DataClassCheckBox checkBox) {
        log.info("SenderListHeavyClassesActivity",
                "onCheckboxClicked(" + checkBox + ") checkbox is selected? "
                        + checkBox.isChecked());
        updateSelectedSupportedLocalDataClasses();

        log.info("SenderListHeavyClassesActivity",
                "onCheckboxClicked() mTotalBytesToTransfer=" + totalBytesToTransfer);

        DataClassListFragment fragment = (DataClassListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            log.info("SenderListHeavyClassesActivity",
                    "onCheckboxClicked() updateTransferTimeEstimate("
                            + totalBytesToTransfer + ")");
            fragment.updateTransferTimeEstimate(totalBytesToTransfer);
        }
    }

}
