package com.zenlerio.jio.switchapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.zenlerio.jio.jiocore.DiscoveryListener;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.PicturePair;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.PicturePairingFailureDialog;
import com.zenlerio.jio.switchapp.ui.transfer.PicturePairingFailureListener;
import com.zenlerio.jio.switchapp.ui.transfer.PicturePairingSelectionFragment;
import com.zenlerio.jio.switchapp.ui.transfer.PicturePairingSelectionListener2;

/**
 * Old style picture pairing with the device picked on the nearby devices screen. The sender
 * (mode 11) picks a picture and connects, which sends its pick to the peer; the receiver (mode 10)
 * picks a picture and checks it against the pick that arrives. Matching picks complete the pairing
 * and open the transfer screen.
 */
public class JioPicturePairingActivity extends JioBaseActivity implements DiscoveryListener,
        PicturePairingSelectionListener2, PicturePairingFailureListener {

    private static final String TAG = "JioPicturePairingActivity";
    static final Logger logger = Logger.getInstance();

    /**
     * 11 on the sending side, 10 on the receiving side (the selection fragment's launch modes).
     */
    int pairingMode;

    /**
     * Set once the current picks have been checked, so they are checked only once.
     */
    private volatile boolean pairingChecked;

    public JioPicturePairingActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntentExtras();
        if (b != null) {
            peerDevice = b.getParcelable("com.zenlerio.jio.jioswitch.target_device");
        }
        pairingMode = transferType == 0 ? 11 : 10;
        logger.info(TAG, "onCreate: mAllJoynPeerDevice=" + peerDevice + ", mPairingMode=" + pairingMode);
        setupViews();
        showSelection();
        setResult(Activity.RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loadData();
    }

    @Override
    protected void setupViews() {
        JioReplicationClient client = JioReplicationClient.getInstance();
        client.setDeviceDiscoveryListener(this);
        client.setPicturePairingListener(this);
    }

    @Override
    protected void loadData() {
        JioReplicationClient client = JioReplicationClient.getInstance();
        client.unsetPicturePairingListener(this);
        client.unsetDeviceDiscoveryListener(this);
    }

    @Override
    protected Fragment getCurrentFragment() {
        return PicturePairingSelectionFragment.newInstance(peerDevice == null ? null : peerDevice.getDisplayName(), pairingMode);
    }

    private void showSelection() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, getCurrentFragment())
                .commitAllowingStateLoss();
    }

    @Override
    public void onPictureSelected(int position) {
        logger.info(TAG, "onPictureSelected(" + position + ") mPairingMode=" + pairingMode);
        PicturePair pair = PicturePair.getInstance();
        if (pairingMode == 11) {
            // the pick is sent to the peer once the connection is made
            pair.setSecondIndex(position);
            turnOnPleaseWait(System.currentTimeMillis());
            new Thread(new PicturePairingSendPeerTask(this)).start();
        } else {
            pair.setFirstIndex(position);
            // the peer's pick may already be here
            if (pair.getSecondIndex() != -1) {
                verifyPicturePairing();
            }
        }
    }

    private synchronized void verifyPicturePairing() {
        if (pairingChecked) {
            return;
        }
        pairingChecked = true;
        PicturePair pair = PicturePair.getInstance();
        logger.info(TAG, "verifyPicturePairing: first=" + pair.getFirstIndex() + ", second=" + pair.getSecondIndex());
        if (pair.isMatched()) {
            new Thread(new CompletePicturePairingTask(this)).start();
            picturePairingVerified(pair.getFirstIndex(), pair.getFirstPeerId());
        } else {
            showPairingFailureDialog();
        }
    }

    private void picturePairingVerified(int index, String peerId) {
        logger.info(TAG, "picturePairingVerified(" + index + "," + peerId + ")");
        turnOffPleaseWait(System.currentTimeMillis());
        mainHandler.post(new ShowPicturePairingFragmentTask(this, index));
        Bundle b = getIntentExtras();
        if (b == null) {
            b = new Bundle();
        }
        b.putString("com.zenlerio.jio.jioswitch.target_device_id", peerId);
        b.putParcelable("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
        Intent intent = new Intent(this, pairingMode == 11 ? SenderListLightClassesActivity.class : ReceiverListLightClassesActivity.class);
        intent.putExtras(b);
        startIntentAtTime(intent, true, 1000);
    }

    private void showPairingFailureDialog() {
        turnOffPleaseWait(System.currentTimeMillis());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new PicturePairingFailureDialog().show(getSupportFragmentManager(), "PicturePairingFailureDialog");
            }
        });
    }

    @Override
    public void onButtonClicked(Button button) {
        if (getButtonTag(button) == R.string.dialog_picture_pair_failure_button) {
            // pick again
            PicturePair.getInstance().reset();
            pairingChecked = false;
            showSelection();
        } else {
            super.onButtonClicked(button);
        }
    }

    /**
     * The peer asks to start pairing without a pick of its own.
     */
    @Override
    public void onPictureMatchingStart(String peerId) {
        logger.info(TAG, "receivedPictureMatchingStart(" + peerId + ")");
    }

    /**
     * The peer's pick (kept by the transport as the second index) has arrived.
     */
    @Override
    public void onPictureMatchingSelection(String peerId, int index) {
        logger.info(TAG, "receivedPictureMatchingSelection(" + peerId + "," + index + ")");
        if (PicturePair.getInstance().getFirstIndex() != -1) {
            verifyPicturePairing();
        }
    }

    /**
     * The receiver confirmed the pick it matched (kept by the transport as the first index).
     */
    @Override
    public void onConnectionConfirmed(String peerId, int index) {
        logger.info(TAG, "receivedConfirmedConnection(" + peerId + "," + index + ")");
        if (PicturePair.getInstance().isMatched()) {
            picturePairingVerified(index, peerId);
        } else {
            showPairingFailureDialog();
        }
    }
}
