/*
 * Checks StartPeerActivity as the app opens it: clicking Send or Receive on a real StartActivity
 * and building the peer screen from the intent that click started, so the extras are exactly what
 * the app passes. Each test clicks one peer button and checks the next screen, the transfer_type
 * (0 for Send, 1 for Receive) and the peer_type (1 Android, 2 iPhone, 3 other). Device state, the
 * box server rule and the looper helpers come from StartActivityTest.
 */
package com.zenlerio.jio.switchapp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenlerio.jio.switchapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The peer choice after Send / Receive on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartPeerActivityTest {
    static final String X = StartActivityTest.X;

    /**
     * Needed because peerScreen launches the home screen, which signals the box on resume.
     */
    @org.junit.Rule public StartActivityTest.Box box = new StartActivityTest.Box();

    @Before
    public void device() { StartActivityTest.readyDevice(); }

    /** Home screen, Send or Receive, then the peer screen as the app opens it. */
    static StartPeerActivity peerScreen(int homeButton) {
        // Built with its default intent, then its button is clicked; the idle lets the click's
        // work post the start.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(homeButton).performClick();
        StartActivityTest.idle(100);
        return Robolectric.buildActivity(StartPeerActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    static Intent click(StartPeerActivity peer, int id) {
        peer.findViewById(id).performClick();
        StartActivityTest.idle(100);
        // Every peer choice finishes the peer screen before handing over.
        assertTrue(peer.isFinishing());
        return shadowOf(peer).getNextStartedActivity();
    }

    /**
     * Missing extras read as -1, so a test fails if the app leaves one out.
     */
    static void assertNext(Intent next, Class<?> screen, int transferType, int peerType) {
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(transferType, next.getIntExtra(X + "transfer_type", -1));
        assertEquals(peerType, next.getIntExtra(X + "peer_type", -1));
    }

    @Test
    public void senderAndroidPeerShowsHotspotDetails() {
        StartPeerActivity peer = peerScreen(R.id.connectAsSenderButton);
        assertEquals(peer.getString(R.string.select_peer_title_message_sender), StartActivityTest.text(peer, R.id.transferType));
        assertNext(click(peer, R.id.connectToAndroidPeerButton), HotspotDetailsActivity.class, 0, 1);
    }

    @Test
    public void receiverAndroidPeerShowsHotspotDetails() {
        StartPeerActivity peer = peerScreen(R.id.connectAsReceiverButton);
        assertEquals(peer.getString(R.string.select_peer_title_message_receiver), StartActivityTest.text(peer, R.id.transferType));
        assertNext(click(peer, R.id.connectToAndroidPeerButton), HotspotDetailsActivity.class, 1, 1);
    }

    @Test
    public void iPhonePeerShowsHotspotDetails() {
        assertNext(click(peerScreen(R.id.connectAsReceiverButton), R.id.connectToIOSPeerButton), HotspotDetailsActivity.class, 1, 2);
    }

    @Test
    public void otherPeerOffBoxAsksForWifiFirst() {
        Intent wifi = click(peerScreen(R.id.connectAsSenderButton), R.id.connectToOtherPeerButton);
        assertNext(wifi, WifiConnectionActivity.class, 0, 3);
        // Off the box, the other-peer choice goes through WifiConnectionActivity first, carrying
        // in NEXT_ACTIVITY the nearby-devices intent with the same types.
        assertNext((Intent) wifi.getParcelableExtra(X + "NEXT_ACTIVITY"), JioNearByDevicesActivity.class, 0, 3);
    }

    @Test
    public void otherPeerOnBoxShowsNearbyDevices() {
        StartActivityTest.onWifi("SNWBOX-2");
        // the system's last network broadcast, handed to each new receiver
        StartActivityTest.app().sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // On the box, the Wi-Fi screen is skipped and old-style pairing is requested.
        Intent next = click(peerScreen(R.id.connectAsReceiverButton), R.id.connectToOtherPeerButton);
        assertNext(next, JioNearByDevicesActivity.class, 1, 3);
        assertTrue(next.getBooleanExtra(X + "old_style_pairing", false));
    }

    @Test
    public void backReturnsToHomeScreen() {
        StartPeerActivity peer = peerScreen(R.id.connectAsSenderButton);
        // Back does not just close the screen: it starts the home screen again and finishes.
        peer.onBackPressed();
        StartActivityTest.idle(100);
        assertEquals(StartActivity.class.getName(), shadowOf(peer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(peer.isFinishing());
    }
}
