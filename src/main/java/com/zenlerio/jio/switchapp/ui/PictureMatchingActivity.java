/*
 * Runs picture-based pairing between a sending device (transferType 0) and a receiving device
 * (transferType 1) before a transfer screen is opened. The receiver shows a randomly picked
 * picture and the sender starts on the unknown image (-1); the user's pick then either joins a
 * hotspot, with a password derived from the picture id, or is sent straight to the peer on a
 * background thread. JioReplicationClient callbacks for discovery, connection, pairing start,
 * selection and confirmation move the shared fields mTargetDevice, mPictureToShow,
 * mPictureSelected, mConnectionConfirmed and connecting forward. Listeners are registered by
 * setupViews from onCreate and removed by loadData on back press. A confirmed match launches the
 * sender or receiver transfer activity after a delay.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Button;

import com.zenlerio.jio.jiocore.DiscoveryListener;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.PeerDeviceListener;
import com.zenlerio.jio.jiocore.PictureMatcher;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.HotspotFailureListener;
import com.zenlerio.jio.switchapp.ui.transfer.PictureMatchingFailureDialog;
import com.zenlerio.jio.switchapp.ui.transfer.PictureMatchingFailureListener;
import com.zenlerio.jio.switchapp.ui.transfer.PicturePairingSelectionListener;
import com.zenlerio.jio.switchapp.ui.transfer.PictureSelectionFragment;
import com.zenlerio.jio.switchapp.utils.HotspotNetworkController;

import java.util.ArrayList;

/**
 * Receives peer discovery, connection and picture-pairing callbacks from JioReplicationClient,
 * plus hotspot and pairing-failure events, and reacts to each by updating the shared pairing
 * fields.
 */
public class PictureMatchingActivity extends JioBaseActivity implements DiscoveryListener, HotspotFailureListener,
                                                                        PictureMatchingFailureListener, PicturePairingSelectionListener {

    private static final String TAG = "PictureMatchingActivity";

    static final Logger logger = Logger.getInstance();

    /**
     * Counts failure dialogs shown; the dialog reports 3 minus this value as remaining attempts,
     * so the first failure shows 2. Nothing in this class resets it.
     */
    private int mAttemptCount = 0;
    /**
     * Comes from the intent extras or is set by the first accepted connection update; a null
     * device or a null peer id means no peer connection yet.
     */
    private JioPeerDevice mTargetDevice;
    /**
     * Written on connection updates and confirmations, but within this class it is only read for
     * logging.
     */
    private boolean mConnectedToDevice;
    /**
     * Picture shown in the fragment; -1 means the unknown image. Receivers compare incoming
     * selections against it.
     */
    private int mPictureToShow;
    /**
     * -1 until the user picks a picture. onConnectionConfirmed compares the peer's echoed id
     * against this value.
     */
    private int mPictureSelected;
    private String mHotspotName;
    /**
     * Set once this side has sent a confirmation, so the sender does not send a second one when
     * the peer's confirmation arrives. Nothing in this class resets it.
     */
    private boolean mConnectionConfirmed;

    /**
     * Guards connectToDevice against overlapping connect requests; cleared by connection updates,
     * confirmations and each new picture selection.
     */
    boolean connecting;
    /**
     * Network name from the extras; used as the last fallback label, and together with a null peer
     * id it makes a selection join that hotspot.
     */
    String ssid;

    public PictureMatchingActivity() {
        super("PictureMatchingActivity");
    }

    /**
     * Builds a fresh selection fragment on each call from the current picture and peer label, so
     * callers see changes made since the last fragment.
     */
    @Override
    protected Fragment getCurrentFragment() {
        logger.debug(TAG, "createFragment: mTransferType=" + (transferType == 0?"SENDING":"RECEIVING") + ", mPictureToShow=" + mPictureToShow + ", peer type: " + peerType);
        logger.debug(TAG, "createFragment: mHotspotName=" + mHotspotName + ", mSSID=" + ssid);
        logger.debug(TAG, "createFragment: mTargetDevice=" + mTargetDevice + ", peer id=" + (mTargetDevice == null ? "-" : mTargetDevice.getPeerId()));
        String peerLabel = getPeerLabel();
        logger.warn(TAG, "createFragment: peerLabel=" + peerLabel);
        return PictureSelectionFragment.newInstance(mPictureToShow, peerLabel);
    }

    /**
     * Label precedence is the target device's short description, then the hotspot name, then the
     * SSID, which may itself be null.
     */
    private String getPeerLabel() {
        return mTargetDevice != null ?  mTargetDevice.getShortDescription(false) :
               mHotspotName != null ?  mHotspotName :
               ssid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.info(TAG, "onCreate");

        // Without extras none of these are read, so mPictureToShow keeps its field default 0 and
        // the receiver branch below leaves it unchanged.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            ssid = bundle.getString("com.zenlerio.jio.jioswitch.ssid");
            mPictureToShow = bundle.getInt("com.zenlerio.jio.jioswitch.picture.matching.show.picture", -1);
            mTargetDevice = bundle.getParcelable("com.zenlerio.jio.jioswitch.target_device");
            mHotspotName = bundle.getString("com.zenlerio.jio.jioswitch.hotspot_name");
        }
        mPictureSelected = -1;

        // if we are receiving generate a picture to pair with
        if (transferType == 1) {
            if (mPictureToShow == -1) {
                mPictureToShow = PictureMatcher.getInstance().pickRandomId(true);
            }
        }

        // if we are sending start with the unknown image
        if (transferType == 0) {
            if (mPictureToShow != -1) {
                mPictureToShow = -1;
            }
        }
        logger.debug(TAG, "onCreate: mTransferType=" + transferType + ", mSSID=" + ssid + ", mTargetDevice=" + mTargetDevice
                 + ", mPeerType=" + peerType + ", mPictureToShow=" + mPictureToShow+ ", mPictureSelected=" + mPictureSelected + ", mHotspotName=" + mHotspotName);

        // Listeners are registered here, before onStart can start discovery or signal a peer, so
        // their callbacks are not missed.
        setupViews();

        setResult(RESULT_OK);
    }

    @Override
    protected void handleNetworkChange() {
        logger.info(TAG, "handleNetworkConnectionChange is the activity visible? " +  isVisible
                      + ", is on wifi? " + onWifi + ", is on box? " + onBox + ", is on hotspot? " + onHotspot + ", is transferring? " + isTransferring);

    }

    @Override
    public void onStart() {
        super.onStart();
        logger.info(TAG, "onStart: mTargetDevice=" + mTargetDevice + ", mPictureToShow="
                      + mPictureToShow + ", we are on the " + (isReceiverSide() ? "receiving" : "sending") + " side");

        // Only the receiver acts here: with no peer id it starts discovery, otherwise it sends the
        // -1 selection that asks the peer to begin pairing.
        if (isReceiverSide() ) { //this does not happen on sender side
            logger.debug(TAG, "onStart: this is the receiving side");
            if (isPeerNotConnected()) {
                logger.info(TAG, "onStart: peer is not connected yet - look for devices");
                lookForDevices();
            } else {
                String peerId = mTargetDevice.getPeerId();
                logger.debug(TAG, "onStart: peer device already connected, peerId=" + peerId);
                signalPeerToStartPicturePairing(peerId);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        logger.info(TAG, "onResume");
        // Re-adds or replaces the fragment so it reflects the current picture and label, then
        // clears any progress indicator left from before.
        addOrReplaceFragment();

        long timeNowMillis = System.currentTimeMillis();
        logger.warn(TAG, "onResume: turnOffPleaseWait [" + timeNowMillis + "]");
        turnOffPleaseWait(timeNowMillis);
    }

    @Override
    public void onButtonClicked(Button button) {

        // Tags handled here return early; any other tag falls through to the base activity's
        // handling.
        switch (getButtonTag(button)) {
        case R.string.button_exit:
            exitApp();
            return;
        case R.string.button_ok:
            logger.warn(TAG, "onButtonPressed: need to select a network again");
            onStopped();
            return;
        case R.string.button_select_again:
            logger.debug(TAG, "onButtonPressed: need to restart picture pairing for mTransferType:" + transferType);
            addOrReplaceFragment();
            return;
        case R.string.dialog_connection_loss_ok_button:
            logger.warn(TAG, "onButtonPressed: dialog_connection_loss_ok_button");
            onStopped();
            return;
        case R.string.dialog_hotspot_failure_button:
            logger.warn(TAG, "onButtonPressed: dialog_hotspot_failure_button");
            // With peerType 1 the user goes back to the hotspot details screen; any other peer
            // type restarts from the start screen.
            if (peerType == 1) {
                logger.warn(TAG, "onButtonPressed: NEED TO RETURN HOTSPOT DETAILS SCREEN");
                onStopped();
            } else {
                logger.warn(TAG, "onButtonPressed: NEED TO RETURN TO START SCREEN");
                gotoActivityRestart();
            }
            return;
        }

        super.onButtonClicked(button);
    }

    @Override
    public void onPictureSelected(int pictureId) {
        logger.info(TAG, "pictureSelected: pictureId=" + pictureId);
        long timeNowMillis = System.currentTimeMillis();
        logger.debug(TAG, "pictureSelected: turnOnPleaseWait [" + timeNowMillis + "]");
        turnOnPleaseWait(timeNowMillis);

        logger.debug(TAG, "pictureSelected: mTargetDevice=" + mTargetDevice);
        String peerId = mTargetDevice == null ? null : mTargetDevice.getPeerId();
        // Stored before any network work, because onConnectionConfirmed checks the peer's echoed
        // id against this value.
        mPictureSelected = pictureId;
        connecting = false;
        logger.debug(TAG, "pictureSelected: network=" + ssid + ", peerId=" + peerId);

        // No peer id yet but a known network: the password is derived from the chosen picture, so
        // a wrong pick leads to joining with the wrong password. Only a false return from connect
        // shows the failure dialog here; later outcomes go to HotspotConnectionListener.
        if (peerId == null && ssid != null) {
            // We need to connect to the selected hotspot to get a peerId
            String password = PictureMatcher.passwordForId(pictureId);
            logger.debug(TAG, "pictureSelected: pictureId=" + pictureId + " we need to connect to get a peerId");

            // Connect to selected network
            if (!HotspotNetworkController.getInstance().connect(ssid, password, new HotspotConnectionListener(this))) {
                logger.warn(TAG, "pictureSelected: PROBLEM connecting to wifi " + ssid);

                showPairingFailureDialog();
            }
        } else {
            logger.info(TAG, "pictureSelected: peerId is " + peerId + ", SSID=" + ssid + " - send selected picture id to peer");

            // Already connected send selected picture id to peer to confirm this connection
            sendSelectionToPeer(peerId, pictureId);
        }
    }


    /**
     * Starts the replication service only when the engine is not yet bound; a null component name
     * from the start call is only logged.
     */
    final void startReplicationService() {
        JioReplicationClient repClient = JioReplicationClient.getInstance();
        logger.info(TAG, "startReplicationService: repClient=" + repClient);
        logger.debug(TAG, "startReplicationService: isBound? " + repClient.isEngineBound());

        if (!repClient.isEngineBound()) {
            ComponentName compName = JioSwitchApplication.startReplicationService(getServicesToStart(),
                    true, isHotspotEnabled());
            logger.debug(TAG, "startReplicationService: HotspotNetworkController.onConnected: replication service has "
                          + (compName == null ? "NOT " : "") + "started");

        } else {
            logger.warn(TAG, "startReplicationService: will not start JioReplicationClient it is already bound");
        }
    }

    /**
     * Returns the first discovered device that passes isValidPeer, or null when the list is null,
     * empty or has no such device.
     */
    final JioPeerDevice getValidPeer() {
        final ArrayList<JioPeerDevice> peerDevices = JioReplicationClient.getInstance().getDiscoveredDevices();
        logger.debug(TAG, "getValidPeer: peerDevices=" +peerDevices);

        if (peerDevices != null) {

            for (JioPeerDevice device : peerDevices) {
                // filter out matches with hotspotName or SSID
                boolean validPeer = isValidPeer(device);
                logger.debug(TAG, "getValidPeer: " + device + " is a valid device on this network? " + (validPeer ? "YES" : "NO"));

                if (validPeer) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * A device needs a non-null uuid; any device with an IP address is accepted, otherwise the
     * hotspot name (checked before the SSID) must end with the uuid. For example a hotspot named
     * "Switch-ab12" accepts uuid "ab12" but not "ab1".
     */
    private boolean isValidPeer(JioPeerDevice peerDevice) {
        logger.info(TAG, "isValidPeer mHotspotName=" + mHotspotName + ", mSSID=" + ssid + ", peerDevice=" + peerDevice);

        boolean validPeer = false;
        if (peerDevice != null) {
            String deviceName = peerDevice.getUuid();
            if (deviceName != null) {
                if (peerDevice.getIpAddress() != null ) {
                    validPeer = true;
                } else {
                    if (mHotspotName != null) {
                        validPeer = mHotspotName.endsWith(deviceName);
                    } else if (ssid != null){
                        validPeer = ssid.endsWith(deviceName);
                    }
                }
            }
        }

        return validPeer;
    }

    /**
     * Reuses the current extras, or a new bundle when there are none, overwrites the hotspot name,
     * and opens the hotspot details screen.
     */
    protected void onStopped() {
        // Receiver will return to HotspotDetailsActivity
        Bundle bundle = getIntentExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putString("com.zenlerio.jio.jioswitch.hotspot_name", mHotspotName);
        Intent intent = new Intent(this, HotspotDetailsActivity.class);
        intent.putExtras(bundle);
        logger.debug(TAG, "gotoHotspotDetailsScreen");

        startActivityIntent(intent, true);
    }

    private boolean isReceiverSide() {
        return transferType == 1;
    }

    private boolean isSenderSide() {
        return transferType == 0;
    }

    /**
     * Treats a missing device and a device without a peer id alike as not connected.
     */
    private boolean isPeerNotConnected() {
        logger.debug(TAG, "isPeerNotConnected? is a target device available? " + (mTargetDevice != null ? "YES" : "NO")
                      + ", does it have a peerId? " + (mTargetDevice == null ? "NO" : (mTargetDevice.getPeerId() == null ? "NO" :"YES")));
        return mTargetDevice == null || mTargetDevice.getPeerId() == null;
    }

    /**
     * An empty container gets the fragment added and committed normally; an occupied one is
     * replaced only while the activity is visible, using a commit that tolerates lost state. If it
     * is not visible, the existing fragment stays. Both paths push onto the back stack.
     */
    private void addOrReplaceFragment() {
        logger.debug(TAG, "addOrReplaceFragment: mIsVisible? " + isVisible + ", peer is "
                      + (isPeerNotConnected() ? "not " : "") + "connected");
        Fragment fragment = getCurrentFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (activeFragment == null) {
            transaction.add(R.id.fragment_container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            if (isVisible) {
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * A selection of -1 serves as the start signal, because no real picture id is -1.
     */
    private void signalPeerToStartPicturePairing(String peerId) {
        logger.debug(TAG, "signalPeerToStartPicturePairing peerId=" + peerId);
        sendSelectionToPeer(peerId, -1);
    }

    private void sendSelectionToPeer(String peerId, int pictureId) {
        logger.debug(TAG, "sendSelectionToPeer confirm with peer " + peerId + " that selected picture was " + pictureId + "?");

        // Sending runs on a new thread so the network exchange does not block the UI thread; the
        // result comes back through the listener callbacks.
        SendPeerConnectionTask sendPictureMatchingSelection = new SendPeerConnectionTask(this, peerId, pictureId);
        new Thread(sendPictureMatchingSelection).start();
    }

    private void lookForDevices() {
        logger.warn(TAG, "lookForDevices: DISCOVERY");
        // Discovery runs on its own thread; matching devices arrive later through
        // onPeerDeviceAdded.
        StartPictureMatchingTask justWait = new StartPictureMatchingTask(this);
        new Thread(justWait).start();
        logger.debug(TAG, "lookForDevices: DISCOVERY looking");

    }


    /**
     * Both branches clear the progress indicator; only a real picture id also posts the completion
     * screen onto the main thread's handler.
     */
    private void showMatchingCompleteScreen(final int pictureId) {
        logger.debug(TAG, "showMatchingCompleteScreen(" + pictureId + ")");

        if (pictureId == -1) {
            logger.warn(TAG, "showMatchingCompleteScreen: .. UNKNOWN IMAGE");
            long timeNowMillis = System.currentTimeMillis();
            logger.warn(TAG, "showMatchingCompleteScreen: turnOffPleaseWait [" + timeNowMillis + "]");
            turnOffPleaseWait(timeNowMillis);
        } else {
            mainHandler.post(new ShowMatchingCompleteTask(this, pictureId));
            long timeNowMillis = System.currentTimeMillis();
            logger.warn(TAG, "showMatchingCompleteScreen: turnOffPleaseWait [" + timeNowMillis + "]");
            turnOffPleaseWait(timeNowMillis);
        }
    }

    /**
     * Clears the progress indicator first so the connection-loss UI is not hidden behind it.
     */
    private void showPeerNotConnectedDialog() {
        long timeNowMillis = System.currentTimeMillis();
        logger.warn(TAG, "showPairingFailedDialog: turnOffPleaseWait [" + timeNowMillis + "]");
        turnOffPleaseWait(timeNowMillis);

        updateUiForConnectionLoss();
    }

    /**
     * The count is raised before building the arguments, so the first failure reports 2 remaining
     * attempts and the second reports 1.
     */
    final void showPairingFailureDialog() {
        mAttemptCount++;

        long timeNowMillis = System.currentTimeMillis();
        logger.warn(TAG, "showPairingFailedDialog: turnOffPleaseWait [" + timeNowMillis + "]");
        turnOffPleaseWait(timeNowMillis);

        Bundle bundle = new Bundle();
        bundle.putInt("REMAINING_ATTEMPTS", 3 - mAttemptCount);
        bundle.putString("NETWORK_NAME", getPeerLabel());

        logger.info(TAG, "showPairingFailedDialog " + mAttemptCount + " attempts to " + mHotspotName + " so far, " + (3 - mAttemptCount) + " attempts remaining");
        logger.debug(TAG, "showPairingFailedDialog: finishing? " + isFinishing() + ", is activity visible? " + isVisible + ", is activity state saved? " + stateSaved);
        // If show throws IllegalStateException, for example after the state has been saved, the
        // dialog is skipped but the attempt still counts. The dialog is made non-cancelable right
        // after show.
        try {
            PictureMatchingFailureDialog dialog = new PictureMatchingFailureDialog();
            dialog.setArguments(bundle);
            dialog.show(getSupportFragmentManager(), "PicturePairingFailureDialogFragment");
            dialog.setCancelable(false);
        } catch (IllegalStateException e) {
            // the dialog cannot be shown in the current state, ignore
        }
    }

    /**
     * The flag is set before the thread starts, so a confirmation arriving while the send is still
     * running does not trigger a second send.
     */
    private void signalPeerToConfirmConnection(String peerId, int pictureId) {
        // send picture to confirmed address
        mConnectionConfirmed = true;
        SignalPeerConfirmationTask deviceConfirmed = new SignalPeerConfirmationTask(this, peerId, pictureId);
        Thread thread = new Thread(deviceConfirmed);
        thread.setName("CONFIRM CONNNECTION");
        thread.start();
    }

    /**
     * The transfer type picks the receiver or sender transfer screen; any other value only clears
     * the progress indicator.
     */
    private void showLightTransferScreen(String validatedAddress, long delay) {
        logger.debug(TAG, "showLightTransferScreen(" + validatedAddress + "," + delay + ") mTransferType=" + transferType);
        if (transferType == 1) {
            launchTransferScreen(ReceiverListLightClassesActivity.class, validatedAddress, delay);
        } else if (transferType == 0) {
            launchTransferScreen(SenderListLightClassesActivity.class, validatedAddress, delay);
        } else {
            logger.warn(TAG, "showLightTransferScreen: Transfer Type unknown: " + transferType);
            long timeNowMillis = System.currentTimeMillis();
            logger.debug(TAG, "showLightTransferScreen: turnOffPleaseWait [" + timeNowMillis + "]");
            turnOffPleaseWait(timeNowMillis);
        }
    }

    /**
     * Passes the validated peer address and this activity's own intent as the return target, then
     * schedules the start after the given delay in milliseconds.
     */
    private void launchTransferScreen(Class<?> cls, String validatedAddress, long delay) {
        logger.debug(TAG, "launchTransferScreen: peerId=" + validatedAddress  + ", mPeerType=" + peerType + ", delay=" + delay);
        Bundle bundle = getIntentExtras();
        if (bundle == null){
            bundle = new Bundle();
        }

        bundle.putString("com.zenlerio.jio.jioswitch.target_device_id", validatedAddress);
        bundle.putParcelable("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
        Intent intent = new Intent(this, cls);
        intent.putExtras(bundle);

        logger.debug(TAG, "launchTransferScreen " + cls);
        startIntentAtTime(intent, true, delay);
    }

    @Override
    public void onPeerDeviceAdded(JioPeerDevice peerDevice) {
        logger.info(TAG, "devicePresenceUpdate: updated device=" + peerDevice);

        logger.debug(TAG, "devicePresenceUpdate: this device=" + JioReplicationClient.getEngineDevice());
        if (peerDevice.equals(JioReplicationClient.getEngineDevice())) {
            logger.info(TAG, "devicePresenceUpdate: ignore updates about ourselves");
            return;
        }

        if (!isValidPeer(peerDevice)) {
            logger.info(TAG, "devicePresenceUpdate: " + peerDevice + " is not a valid peer on this network " + ssid);
            return;
        }

        if (!isValidTransport(peerDevice)) {
            logger.warn(TAG, "devicePresenceUpdate: ... THIS IS NOT A VALID TRANSPORT .. is app up-to-date?");
            showInvalidTransportDialog();
            return;
        }

        // ok we have a valid peer lets handle a connection
        if (peerDevice.equals(mTargetDevice)) {
            logger.info(TAG, "devicePresenceUpdate: device [" + peerDevice + "] we have received this update already [" + mTargetDevice + "] - should we ignore? ");
        }


        if (transferType == 0) {
            logger.debug(TAG, "devicePresenceUpdate: try to connect to device " + peerDevice);
            connectToDevice(peerDevice);
        } else {
            logger.warn(TAG, "devicePresenceUpdate: we only connect from SENDER");
        }
    }

    @Override
    public void onPeerDeviceRemoved(JioPeerDevice peerDevice) {
        logger.debug(TAG, "deviceConnectionUpdate: " + peerDevice + " target device:" + mTargetDevice);
        connecting = false;

        if (peerDevice == null) {
            logger.warn(TAG, "deviceConnectionUpdate: PEER IS NOT CONNECTED");
            showPeerNotConnectedDialog();
            return;
        }

        if(!isValidTransport(peerDevice)) {
            logger.debug(TAG, "deviceConnectionUpdate: this peer is out of date don't connect - dialog should already be displayed");
            return;
        }

        if(!isValidPeer(peerDevice)) {
            logger.warn(TAG, "deviceConnectionUpdate:" + peerDevice +  " is not a valid peer on this network " + ssid);
            return;
        }

        String peerId = peerDevice.getPeerId();
        logger.debug(TAG, "deviceConnectionUpdate: connected device peer id is " + peerId);

        // if peerId is NULL we are disconnected
        if (peerId == null) {
            mConnectedToDevice = false;
            logger.warn(TAG, "deviceConnectionUpdate: CANNOT CONTINUE - PEER IS DISCONNECTED");
            long timeNowMillis = System.currentTimeMillis();
            logger.warn(TAG, "deviceConnectionUpdate: turnOffPleaseWait [" + timeNowMillis + "]");
            turnOffPleaseWait(timeNowMillis);
            return;
        }

        // ignore this connect event if we have already received it for this peer
        if(peerDevice.equals(mTargetDevice)) {
            logger.debug(TAG, "deviceConnectionUpdate: ignore device as we have received this update already [" + peerDevice + "]");
            return;
        }

        // Stored before signalling, so later repeats of this update stop at the equality check
        // above.
        mConnectedToDevice = true;
        mTargetDevice = peerDevice;

        if (transferType == 0) {
            logger.debug(TAG, "deviceConnectionUpdate: on sender - if null we failed to connect to the group?");

            long timeNowMillis = System.currentTimeMillis();
            logger.warn(TAG, "deviceConnectionUpdate: turnOffPleaseWait [" + timeNowMillis + "]");
            turnOffPleaseWait(timeNowMillis);

        } else {
            long timeNowMillis = System.currentTimeMillis();
            logger.warn(TAG, "deviceConnectionUpdate: turnOnPleaseWait [" + timeNowMillis + "]");
            turnOnPleaseWait(timeNowMillis);

            // With peerType 1 the receiver shows its own picture as matched and confirms using it;
            // other peer types are sent the -1 start signal instead.
            if (peerType == 1) {
                showMatchingCompleteScreen(mPictureToShow);

                logger.debug(TAG, "deviceConnectionUpdate: signal peer to confirm connection");
                signalPeerToConfirmConnection(peerId, mPictureToShow);

            } else {
                logger.debug(TAG, "deviceConnectionUpdate: signal non-android peer to start pairing ");
                signalPeerToStartPicturePairing(peerId);
            }
        }

    }


    @Override
    public void onPictureMatchingStart(String peerId) {
        logger.warn(TAG, "receivedPictureMatchingStart(" + peerId + ") mTargetDevice=" + mTargetDevice + ", mPictureToShow=" + mPictureToShow + ", mPictureSelected=" + mPictureSelected);

        if (mTargetDevice != null) {
            mTargetDevice.setIpAddress(peerId);
        }

        long timeNowMillis = System.currentTimeMillis();
        logger.warn(TAG, "receivedPictureMatchingStart: turnOffPleaseWait [" + timeNowMillis + "]");
        turnOffPleaseWait(timeNowMillis);
    }

    @Override
    public void onPictureMatchingSelection(String peerId, int selectedPictureId) {
        logger.debug(TAG, "receivedPictureMatchingSelection(" + peerId + "," + selectedPictureId + ") mTargetDevice=" + mTargetDevice + ", mPictureToShow=" + mPictureToShow + ", mPictureSelected=" + mPictureSelected);

        // check for picture id match
        if (isMatchingPicture(selectedPictureId)) {
            logger.debug(TAG, "receivedPictureMatchingSelection: DISCOVERY showMatchingCompleteScreen");
            showMatchingCompleteScreen(selectedPictureId);

            logger.debug(TAG, "receivedPictureMatchingSelection: DISCOVERY signalPeerToConfirmConnection");
            // send picture to confirmed address
            signalPeerToConfirmConnection(peerId, selectedPictureId);
        } else {
            if (isSenderSide()) {
                showPairingFailureDialog();

            }

            if (isReceiverSide()) {
                signalPeerToConfirmConnection(peerId, -1);
            }
        }
    }

    @Override
    public void onConnectionConfirmed(String peerId, int selectedPictureId) {
        logger.info(TAG, "receivedConfirmedConnection: mConnectedToDevice=" + mConnectedToDevice + ", peerId=" + peerId + ", selectedPictureId=" + selectedPictureId + ", mPictureToShow=" + mPictureToShow + ", mPictureSelected=" + mPictureSelected);

        mConnectedToDevice = peerId != null;
        connecting = false;
        logger.debug(TAG, "receivedConfirmedConnection: mConnectedToDevice=" + mConnectedToDevice + ", mTransferType=" + transferType + ", mConnectionConfirmed=" + mConnectionConfirmed);
        if(transferType == 1) {
            logger.debug(TAG, "receivedConfirmedConnection: show mode showLightTransferScreen");
            showLightTransferScreen(peerId, 1500);
            JioSwitchApplication.setAppActive();
        } else if(transferType == 0) {

            if (selectedPictureId == mPictureSelected) {
                if(!mConnectionConfirmed) {
                    logger.debug(TAG, "receivedConfirmedConnection: selection mode .. signalPeerToConfirmConnection");
                    signalPeerToConfirmConnection(peerId, mPictureSelected);
                }

                logger.debug(TAG, "receivedConfirmedConnection: show confirmation screen");
                showMatchingCompleteScreen(mPictureSelected);
                JioSwitchApplication.setAppActive();

                logger.debug(TAG, "receivedConfirmedConnection: selection mode .. showLightTransferScreen after 1sec");
                showLightTransferScreen(peerId, 1000);
            } else {
                logger.debug(TAG, "receivedConfirmedConnection: pictureSelected FAILED");
                showPairingFailureDialog();
            }
        }
    }

    @Override
    public void onBackPressed() {
        logger.warn(TAG, "onBackPressed");
        // Listeners are removed before the base class handles back, so no callbacks reach this
        // activity while it is leaving.
        loadData();
        super.onBackPressed();
    }

    /**
     * Does nothing for a null device, while a request is pending, or when the device already
     * reports connected (connecting then stays false). Otherwise it marks a request pending and
     * asks the replication client to connect; the outcome arrives through onPeerDeviceRemoved.
     */
    void connectToDevice(JioPeerDevice peerDevice) {
        if (peerDevice == null) {
            logger.warn(TAG, "connectToDevice: CANNOT CONNECT TO NULL DEVICE");
            return;
        }
        if (connecting) {
            logger.warn(TAG, "connectToDevice: we are currently connecting to " + peerDevice);
            return;
        }

        boolean alreadyConnected = peerDevice.isConnected();

        logger.debug(TAG, "connectToDevice: peer device: " + peerDevice.getDisplayName() + " [" + peerDevice.getUuid() + "] connected already? " + alreadyConnected);
        if (!alreadyConnected) {
            connecting = true;
            JioReplicationClient repClient = JioReplicationClient.getInstance();
            repClient.connectWithDevice(peerDevice);
        }
    }

    /**
     * Compares against the picture this side shows, not the one it selected, so it is only
     * meaningful on the receiver.
     */
    private boolean isMatchingPicture(int id) {
        return id == mPictureToShow;
    }

    @Override
    protected void setupViews() {
        logger.debug(TAG, "addListeners sHotspotSupported? " + hotspotSupported
                      + ", transfer type: " + transferType);
        JioReplicationClient jioClient = JioReplicationClient.getInstance();
        jioClient.setDeviceDiscoveryListener((PeerDeviceListener)this);
        jioClient.setPicturePairingListener((DiscoveryListener)this);

        if (hotspotSupported) {
            registerWifiApReceiver();
        } else {
            registerConnectionListener(true);
        }
    }

    @Override
    protected void loadData() {
        JioReplicationClient jioClient = JioReplicationClient.getInstance();

        logger.debug(TAG, "clearListeners");
        jioClient.unsetPicturePairingListener((DiscoveryListener)this);
        jioClient.unsetDeviceDiscoveryListener((PeerDeviceListener)this);

        unregisterConnectionListener();
        unregisterWifiApReceiver();
    }

}
