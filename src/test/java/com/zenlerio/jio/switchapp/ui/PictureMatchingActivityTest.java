/*
 * Tests the picture matching screen in both roles against the recording peer engine from
 * PairingHost. The receiver shows a picture and confirms the match when a peer whose uuid equals
 * the hotspot name's suffix appears; the sender picks a picture, joins the hotspot with that
 * picture's password, and connects to the same peer. A mismatch counts down three attempts before
 * the screen exits, with peer type 2 the receiver checks each pick the peer sends, and losing the
 * peer leads back to the hotspot screen. Work runs on posted tasks and worker threads, so each
 * test idles the main looper or polls with waitFor.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.PictureMatcher;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.PictureMatchingCompleteFragment;
import com.zenlerio.jio.switchapp.utils.HotspotNetworkController;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import static com.zenlerio.jio.switchapp.ui.PairingHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PictureMatchingActivityTest {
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

    /**
     * Idles first so pending fragment transactions are committed before the container is read.
     */
    private static Fragment shown(PictureMatchingActivity a) {
        idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Picks the first picture of the grid; returns its id. */
    private static int pickPicture(PictureMatchingActivity a) {
        View cell = shown(a).getView().findViewById(R.id.imageView00);
        cell.performClick();
        idle();
        // The grid cell's tag holds the picture id, which the key and the select message both use.
        return (Integer) cell.getTag();
    }

    /** Receiver (hotspot side): shows its picture; the peer joins (reported twice), matched, confirmed once -> light list. */
    @Test
    public void receiverShowsPictureAndMatchesJoiningPeer() {
        // Receiver (type 1), peer type 1, showing picture 4 on hotspot "SNW - 1A2B3C4D"; the part
        // after the dash is the uuid the matching peer reports.
        Intent intent = extras(PictureMatchingActivity.class, 1, 1)
                .putExtra(X + "picture.matching.show.picture", 4).putExtra(X + "hotspot_name", "SNW - 1A2B3C4D");
        PictureMatchingActivity a = Robolectric.buildActivity(PictureMatchingActivity.class, intent).setup().get();
        View picture = shown(a).getView().findViewById(R.id.largeSizeImage);
        assertEquals(PictureMatcher.contentDescForId(4), picture.getContentDescription());
        // The screen triggers a discovery refresh, which PeerEngine records as "discover".
        waitFor(() -> peer.sent.contains("discover"));

        // Peers are reported through onPeerDeviceRemoved with their peer ids; 99999999 does not
        // match the hotspot suffix, and 1A2B3C4D is reported twice so that a single confirm can be
        // checked.
        peer.listener.onPeerDeviceRemoved(phone("99999999", "peer-x"));
        peer.listener.onPeerDeviceRemoved(phone("1A2B3C4D", "peer-1"));
        peer.listener.onPeerDeviceRemoved(phone("1A2B3C4D", "peer-1"));
        waitFor(() -> peer.sent.contains("confirm peer-1 4"));
        assertFalse(peer.sent.contains("confirm peer-x 4"));
        assertTrue(shown(a) instanceof PictureMatchingCompleteFragment);
        // The peer's confirmation must not start the next screen at once; it appears only after
        // the looper runs 1500 ms.
        peer.didReceiveConfirmedConnection("peer-1", 4);
        assertNull(shadowOf(a).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("ReceiverListLightClassesActivity", screen(next));
        assertEquals("peer-1", next.getStringExtra(X + "target_device_id"));
        assertEquals(1, peer.sent.stream().filter("confirm peer-1 4"::equals).count());
    }

    /** Sender joining a hotspot: the pick is the hotspot key; joined, peer found and connected, confirmed -> light list. */
    @Test
    public void senderPickJoinsHotspotAndMatches() {
        reset(); // the sender's replication service starts only once the hotspot is joined
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // setUp's binding is not that start
        Intent intent = extras(PictureMatchingActivity.class, 0, 1).putExtra(X + "ssid", "SNW - 1A2B3C4D");
        PictureMatchingActivity a = Robolectric.buildActivity(PictureMatchingActivity.class, intent).setup().get();
        HotspotNetworkController hotspots = HotspotNetworkController.getInstance();
        // Shadows of the managers the hotspot controller itself holds, so the checks below see
        // exactly what it configured.
        ShadowWifiManager wifi = shadowOf((WifiManager) ReflectionHelpers.getField(hotspots, "wifiManager"));
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) ReflectionHelpers.getField(hotspots, "connectivityManager"));
        int picked = pickPicture(a);
        // The saved network's key must be the picked picture's password, in quotes as a passphrase
        // is stored in a WifiConfiguration.
        int netId = wifi.getLastEnabledNetwork().first;
        assertEquals("\"" + PictureMatcher.passwordForId(picked) + "\"", wifi.getWifiConfiguration(netId).preSharedKey);

        // Joining is simulated: the connection info carries the new network id, and the connected
        // Wi-Fi network carries the hotspot SSID in quotes.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setNetworkId(netId);
        wifi.setConnectionInfo(joined);
        NetworkInfo hotspot = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        hotspot.setExtraInfo("\"SNW - 1A2B3C4D\"");
        // Other networks are cleared so the hotspot is the only one the controller finds.
        connectivity.clearAllNetworks();
        connectivity.addNetwork(ShadowNetwork.newInstance(7), hotspot);
        // Only after joining does the app start the replication service.
        waitFor(() -> started("JioReplicationEngine"));

        // reset unbound the client, so a fresh engine is bound as the started service would
        // provide it.
        peer = bindPeer();
        // Of the two discovered phones only 1A2B3C4D, the hotspot's suffix, may be connected to.
        peer.listener.onPeerDeviceAdded(phone("99999999", null));
        peer.listener.onPeerDeviceAdded(phone("1A2B3C4D", null));
        waitFor(() -> peer.sent.contains("connect 1A2B3C4D"));
        assertFalse(peer.sent.contains("connect 99999999"));
        // The peer id arrives with the next report; the confirmation carries the same picture id
        // as the pick.
        peer.listener.onPeerDeviceRemoved(phone("1A2B3C4D", "peer-1"));
        peer.didReceiveConfirmedConnection("peer-1", picked);
        assertNull(shadowOf(a).peekNextStartedActivity());
        // After 1000 ms the completion fragment shows, the sender's list screen has been started,
        // and the confirm goes out for peer-1 with the picked picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PictureMatchingCompleteFragment);
        Intent next = shadowOf(a).getNextStartedActivity();
        waitFor(() -> peer.sent.contains("confirm peer-1 " + picked));
        assertEquals("SenderListLightClassesActivity", screen(next));
        assertEquals("peer-1", next.getStringExtra(X + "target_device_id"));
    }

    /** A mismatch shows the failure dialog counting down 2, 1, 0 attempts; the last one only exits. */
    @Test
    public void mismatchCountsDownAttemptsThenExits() {
        // Sender with peer type 2, given a target device that already has peer id peer-9.
        Intent intent = extras(PictureMatchingActivity.class, 0, 2).putExtra(X + "target_device", phone("IPH1", "peer-9"));
        PictureMatchingActivity a = Robolectric.buildActivity(PictureMatchingActivity.class, intent).setup().get();
        // One message per failed attempt; the last offers no further try.
        String[] messages = {"You have 2 more attempts.", "You have 1 more attempt.", "Start again on both phones."};
        for (String message : messages) {
            int picked = pickPicture(a);
            waitFor(() -> peer.sent.contains("select peer-9 " + picked));
            // -1 as the confirmed picture tells the screen that the peer saw no match.
            peer.didReceiveConfirmedConnection("peer-9", -1);
            DialogFragment failed = dialog(a, "PicturePairingFailureDialogFragment");
            assertTrue(((TextView) failed.getDialog().findViewById(R.id.message)).getText().toString().endsWith(message));
            // On the last dialog the same button ends the screen instead of allowing another pick.
            failed.getDialog().findViewById(R.id.tryAgainButton).performClick();
            idle();
        }
        // After the third failure the screen finishes without starting another.
        waitFor(a::isFinishing);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Receiver with a non-Android peer: asks it to start, answers a wrong pick with -1, a right one with a match. */
    @Test
    public void receiverChecksOtherPeersPick() {
        // Receiver with peer type 2 showing picture 6; at start it sends select with -1 to ask the
        // peer to begin.
        Intent intent = extras(PictureMatchingActivity.class, 1, 2).putExtra(X + "picture.matching.show.picture", 6)
                .putExtra(X + "target_device", phone("IPH1", "peer-3"));
        PictureMatchingActivity a = Robolectric.buildActivity(PictureMatchingActivity.class, intent).setup().get();
        waitFor(() -> peer.sent.contains("select peer-3 -1"));
        // A pick of 2 does not match picture 6, so the reply is confirm -1 and no completion is
        // shown.
        peer.didReceivePictureMatchingSelection("peer-3", 2);
        waitFor(() -> peer.sent.contains("confirm peer-3 -1"));
        assertFalse(shown(a) instanceof PictureMatchingCompleteFragment);
        // The matching pick gets confirm 6 and the completion fragment.
        peer.didReceivePictureMatchingSelection("peer-3", 6);
        waitFor(() -> peer.sent.contains("confirm peer-3 6"));
        assertTrue(shown(a) instanceof PictureMatchingCompleteFragment);
    }

    /** The peer is lost: connection-loss dialog, OK -> back to the hotspot screen. */
    @Test
    public void peerLostReturnsToHotspotScreen() {
        Intent intent = extras(PictureMatchingActivity.class, 1, 1).putExtra(X + "picture.matching.show.picture", 4)
                .putExtra(X + "hotspot_name", "SNW - 1A2B3C4D");
        PictureMatchingActivity a = Robolectric.buildActivity(PictureMatchingActivity.class, intent).setup().get();
        // A removal with no device must be treated as losing the peer.
        peer.listener.onPeerDeviceRemoved(null);
        DialogFragment lost = dialog(a, "ConnectionLossDialogFragment");
        lost.getDialog().findViewById(R.id.okButton).performClick();
        Intent next = next(a);
        // OK returns to the hotspot details screen with the same hotspot name and the receiver
        // transfer type 1.
        assertEquals("HotspotDetailsActivity", screen(next));
        assertEquals("SNW - 1A2B3C4D", next.getStringExtra(X + "hotspot_name"));
        assertEquals(1, next.getIntExtra(X + "transfer_type", -1));
    }
}
