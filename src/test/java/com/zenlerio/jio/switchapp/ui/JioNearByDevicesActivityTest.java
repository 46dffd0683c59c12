/*
 * Checks the nearby-devices screen against the PairingHost peer engine: devices that the engine's
 * listener reports are listed, and choosing one and pressing Continue starts the picture pairing
 * screen with that device. setUp resets the app's statics and binds the peer; tearDown releases it
 * for the next test.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.switchapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.zenlerio.jio.switchapp.ui.PairingHost.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class JioNearByDevicesActivityTest {
    private PeerEngine peer;

    @Before
    public void setUp() {
        reset();
        peer = bindPeer();
    }

    @After
    public void tearDown() {
        release();
    }

    /** Devices found are listed; the one picked goes with Continue to the old-style pairing screen. */
    @Test
    public void pickedDeviceGoesToPicturePairing() {
        // Sender (transfer type 0) with peer type 3 and old_style_pairing set, which should lead
        // Continue to the picture pairing screen.
        Intent intent = extras(JioNearByDevicesActivity.class, 0, 3).putExtra(X + "old_style_pairing", true);
        JioNearByDevicesActivity a = Robolectric.buildActivity(JioNearByDevicesActivity.class, intent).setup().get();
        // Devices arrive through the listener the screen registered with the engine, without peer
        // ids yet, as discovery reports them.
        peer.listener.onPeerDeviceAdded(phone("BOXPEER1", null));
        peer.listener.onPeerDeviceAdded(phone("BOXPEER2", null));
        idle();
        Fragment list = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListView rows = list.getView().findViewById(android.R.id.list);
        // Both reported devices must appear as rows, in the order they were added.
        assertEquals(2, rows.getAdapter().getCount());
        // Row 1 is BOXPEER2, the second device added, so its uuid must travel on in target_device.
        rows.getChildAt(1).findViewById(R.id.radioButton).performClick();
        list.getView().findViewById(R.id.continueButton).performClick();

        Intent next = next(a);
        assertEquals("JioPicturePairingActivity", screen(next));
        assertEquals("BOXPEER2", ((JioPeerDevice) next.getParcelableExtra(X + "target_device")).getUuid());
    }
}
