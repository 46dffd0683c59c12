/*
 * Shows the end-of-transfer report screen. When logs must go to the box, the sending fragment is
 * shown and the box network controller is enabled once the transfer log service connects. Its
 * listener's results come back through onResponse, which posts what 1 for success or 2 for error
 * to ReportSendingHandler; retry posts 0 and enables the box again. When no box report is needed,
 * the exit fragment is shown at once with state 4. Creation also resets the default messaging app
 * and stops replication, and back presses are ignored.
 */
package com.zenlerio.jio.switchapp.ui;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import android.widget.Button;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.AppThankYouFragment;
import com.zenlerio.jio.switchapp.ui.transfer.ButtonPressedListener;
import com.zenlerio.jio.switchapp.ui.transfer.ExitDialogListener;
import com.zenlerio.jio.switchapp.ui.transfer.ReportSendingFragment;
import com.zenlerio.jio.switchapp.ui.transfer.ReportSendingListener;
import com.zenlerio.jio.switchapp.utils.BoxNetworkController;
import com.zenlerio.jio.switchapp.utils.ResponseCallback;

public class ReportSendingActivity extends BasePeerTransferActivity implements ExitDialogListener, ReportSendingListener,
        ButtonPressedListener, ResponseCallback {

    static final Logger logger = Logger.getInstance();
    /**
     * Saved and restored under "SCREEN_STATE"; a value of 2 sets the exit fragment's second flag.
     */
    int screenState;
    /**
     * Incremented on each retry press.
     */
    private int retryCount;
    private final Messenger uiMessenger = new Messenger(new ReportSendingHandler(this));

    public ReportSendingActivity() {
        super("ReportSendingActivity");
    }

    @Override
    protected Fragment getCurrentFragment() {

        // The fragment's flag is true only for transfer type 0.
        return ReportSendingFragment.newInstance(transferType == 0);
    }

    protected Fragment createExitFragment() {
        return AppThankYouFragment.newInstance(transferType == 0, screenState == 2);
    }

    /* ########################## Base Actvity methods ############### */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.warn("ReportSendingActivity", "onCreate");
        // Keeps the screen on while reports are sent.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (savedInstanceState != null) {
            screenState = savedInstanceState.getInt("SCREEN_STATE");
        }
        setupViews();

        boolean sendReportsRequired = JioSwitchApplication.isTransferLogToBox();
        logger.warn("ReportSendingActivity", "onCreate: is report to box required? " + sendReportsRequired);

        // Only when a box report is required is the sending screen shown (the box connection starts
        // once the log service is connected). Otherwise the exit screen is shown directly, with state 4.
        if (sendReportsRequired) {
            initFragment();
        } else {
            // State 4 overrides any restored state when no report is required.
            screenState = 4;
            initExitFragment();
        }

        resetDefaultMessagingApp();

        stopReplication();
    }

    private void initFragment() {
        logger.info("ReportSendingActivity", "initFragment");
        showFragment(getCurrentFragment());
    }

    final void initExitFragment() {
        logger.info("ReportSendingActivity", "initExitFragment");
        showFragment(createExitFragment());
    }


    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The first fragment is added and later ones replace it. Each goes on the back stack,
        // although onBackPressed never pops it.
        if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
            transaction.add(R.id.fragment_container, fragment);
        } else {
            transaction.replace(R.id.fragment_container, fragment);
        }
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed before super.onDestroy runs.
        logger.warn("ReportSendingActivity", "onDestroy");
        loadData();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        logger.debug("ReportSendingActivity", "onSaveInstanceState: mState=" + screenState);
        outState.putInt("SCREEN_STATE", screenState);
    }

    /* ############### Base Activity methods ##################### */

    @Override
    protected void handleTransferLogServiceConnection() {

        logger.debug("ReportSendingActivity", "handleTransferLogServiceConnection");
        // The listener can only be attached, and the logs sent, once the service is connected.
        setupViews();
        // The box connection only starts after the service connects, since its results depend on
        // the listener added by setupViews.
        if (JioSwitchApplication.isTransferLogToBox()) {
            sendReportsToBox();
        }
    }

    private void sendReportsToBox() {
        logger.debug("ReportSendingActivity", "sendReportsToBox");
        BoxNetworkController boxNetworkController = BoxNetworkController.getInstance();

        // A new connection listener is installed on every call, including each retry.
        boxNetworkController.setListener(new ReportSendingConnectionListener(this));
        boxNetworkController.enable();
        logger.debug("ReportSendingActivity", "sendReportsToBox enable requested?");
    }

    final void sendTransferLogToBox() {
        logger.warn("ReportSendingActivity", "sendTransferLogToBox: mTransferLogServiceConnected? " + transferLogServiceConnected);
        // false and true choose between the box and server variants.
        if (transferLogServiceConnected) {
            // Does nothing while the service is not connected.
            transferLogService.postTransferLog(false);
        }
    }

    final void sendTransferLogToServer() {
        logger.warn("ReportSendingActivity", "sendTransferLogToServer: mTransferLogServiceConnected? " + transferLogServiceConnected);
        if (transferLogServiceConnected) {
            transferLogService.postTransferLog(true);
        }
    }

    /* ################## android override methods ################# */

    @Override
    public void onBackPressed() {
        // Back is swallowed on this screen so the report flow cannot be left.
        logger.warn("ReportSendingActivity", "BACK IS NOT ALLOWED");
    }

    @Override
    public void onButtonClicked(Button button) {
        
        int tagType = getButtonTag(button);
        switch (tagType) {
            case R.string.button_retry:
                retryCount++;
                // UI state 0 is posted before sending again.
                updateUI(0);
                sendReportsToBox();
                break;

            case R.string.button_continue:
                // The completion preference is stored before the activity flow restarts.
                JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.transfer_completed", true);
                gotoActivityRestart();
                break;

            case R.string.exit_confirm_yes:
                exitApp();
                break;

            case R.string.button_exit:
                showExitConfirmDialog();
                break;

        }
    }

    @Override
    public void onError(int errorCode) {

    }

    @Override
    public void onResponse(NetworkResponse logPost) {
        logger.debug("ReportSendingActivity", "onLogPosted: " +logPost);
        // A null response counts as an error, so the UI gets 2 unless isSuccess is true.
        updateUI(((logPost != null) && logPost.isSuccess()) ? 1 : 2);//Success-1, error-2
    }

    private void updateUI(int logPostingInfo) {
        logger.debug("ReportSendingActivity", "updateUI(" +logPostingInfo+ ")");
        Message message = Message.obtain();
        message.what = logPostingInfo;
        try {
            uiMessenger.send(message);
        } catch (RemoteException e) {
            logger.warn("ReportSendingActivity", "problem sending UI update message: " + e.toString());
        }
    }

    /* ################ class specific methods #################### */

    @Override
    protected void setupViews() {
        // Called from onCreate and again on service connection; before the connection it only
        // logs.
        if (transferLogServiceConnected) {
            transferLogService.addListener(this);
        } else {
            logger.warn("ReportSendingActivity", "addListeners: SERVICE NOT YES CONNECTED");
        }
    }

    @Override
    protected void loadData() {
        if (transferLogServiceConnected) {
            transferLogService.removeListener(this);
        }
    }
}
