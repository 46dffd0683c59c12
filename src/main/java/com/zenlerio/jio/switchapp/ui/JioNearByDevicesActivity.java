/*
 * Shows the peer devices that discovery reports and opens a pairing screen for the one the user
 * picks. setupViews makes this activity the replication client's discovery listener, and loadData,
 * called from onDestroy, removes it. Devices collect in a list on the main thread, and each new
 * one replaces the list fragment with a fresh one built from a copy of that list. The
 * old_style_pairing extra read in onCreate decides which pairing screen receives the picked
 * device.
 */
package com.zenlerio.jio.switchapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.NearbyDeviceListener;
import com.zenlerio.jio.switchapp.ui.transfer.NearbyDevicesFragment;

import java.util.ArrayList;

/**
 * Lists the peer devices found nearby so the user can pick the one to pair with. The chosen device
 * goes to picture matching, or to the old picture pairing screen when the intent asks for the old
 * style of pairing.
 */
public class JioNearByDevicesActivity extends JioBaseActivity implements NearbyDeviceListener {

    private static final String TAG = "JioNearByDevicesActivity";
    static final Logger logger = Logger.getInstance();

    /**
     * Changed only inside main handler runnables, and equals keeps duplicates out. Nothing here
     * removes entries, so the list grows for the activity's whole life.
     */
    private final ArrayList<JioPeerDevice> devices = new ArrayList<JioPeerDevice>();
    /**
     * Stays false unless the launching intent carries the flag as true, and false sends the pick
     * to PictureMatchingActivity.
     */
    private boolean oldStylePairing;

    public JioNearByDevicesActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntentExtras();
        if (b != null) {
            oldStylePairing = b.getBoolean("com.zenlerio.jio.jioswitch.old_style_pairing", false);
        }
        logger.info(TAG, "onCreate: mTransferType=" + transferType + ", mPeerType=" + peerType + ", old style pairing? " + oldStylePairing);
        // Despite the method names, setupViews registers for discovery callbacks and loadData in
        // onDestroy undoes it.
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the fragment from the current list each time the screen comes back to the
        // front.
        showDevices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from discovery so the client stops calling into a destroyed activity.
        loadData();
    }

    /**
     * The pairing screen is started for result 0. Once it has taken over (RESULT_OK) this screen
     * goes; otherwise it listens for devices again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.info(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
        if (resultCode == Activity.RESULT_OK) {
            finish();
        } else {
            // Sets this activity as discovery listener again and keeps the devices already
            // collected.
            setupViews();
        }
    }

    @Override
    protected void setupViews() {
        logger.debug(TAG, "addListeners");
        JioReplicationClient.getInstance().setDeviceDiscoveryListener(this);
    }

    @Override
    protected void loadData() {
        logger.debug(TAG, "clearListeners");
        JioReplicationClient.getInstance().unsetDeviceDiscoveryListener(this);
    }

    @Override
    protected Fragment getCurrentFragment() {
        // A copy is passed so later additions to the activity's list cannot change the list a
        // fragment already holds.
        return NearbyDevicesFragment.newInstance(getPeerPrefix(), new ArrayList<JioPeerDevice>(devices));
    }

    private void showDevices() {
        // A posted device add can arrive after teardown, so nothing is replaced once the manager
        // is destroyed. commitAllowingStateLoss lets a replace go through after state was saved.
        if (!getSupportFragmentManager().isDestroyed()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, getCurrentFragment())
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Discovery reports devices off the main thread, so the list is rebuilt on the main handler.
     */
    @Override
    public void onPeerDeviceAdded(final JioPeerDevice device) {
        logger.info(TAG, "devicePresenceUpdate: " + device);
        // Null and the engine's own device are ignored, so this phone never lists itself.
        if (device != null && !device.equals(JioReplicationClient.getEngineDevice())) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The contains check runs on the main thread, so a device reported twice is
                    // added and drawn once.
                    if (!devices.contains(device)) {
                        devices.add(device);
                        showDevices();
                    }
                }
            });
        }
    }

    @Override
    public void onDeviceSelected(JioPeerDevice device) {
        logger.info(TAG, "onDeviceSelected: " + device);
        if (device != null) {
            // The launching intent's extras are passed on, and the picked device and this screen's
            // own intent are added under return_to_activity.
            Bundle b = getIntentExtras();
            if (b == null) {
                b = new Bundle();
            }
            b.putParcelable("com.zenlerio.jio.jioswitch.target_device", device);
            b.putParcelable("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
            Intent intent = new Intent(this, oldStylePairing ? JioPicturePairingActivity.class : PictureMatchingActivity.class);
            intent.putExtras(b);
            // The intent is handed to ShowNearByDevicesTask on the main handler rather than
            // started here.
            mainHandler.post(new ShowNearByDevicesTask(this, intent));
        }
    }
}
