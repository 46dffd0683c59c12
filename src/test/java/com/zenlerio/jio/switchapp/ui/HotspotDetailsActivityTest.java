/*
 * Tests HotspotDetailsActivity across sender and receiver roles with Android and non-Android
 * peers, using PairingHost's statically imported helpers and shared state such as apEnabled and
 * the bound PeerEngine. setUp resets that state and tearDown releases it, so a flag set by one
 * test does not reach the next. Each test builds the activity from extras, drives it through a
 * scan, a peer callback, a dialog or a button, and checks the screen named by the intent it starts
 * next.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import android.widget.ListView;

import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.BoxNetworkController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import static com.zenlerio.jio.switchapp.ui.PairingHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HotspotDetailsActivityTest {

    @Before
    public void setUp() {
        // Every test starts from the reset state; tests that need a working hotspot set apEnabled
        // themselves.
        reset();
    }

    @After
    public void tearDown() {
        release();
    }

    /** Receiver with the hotspot on: status, replication service, Continue -> picture matching. */
    @Test
    public void receiverHotspotContinuesToPictureMatching() {
        // Set before the build, since setup() runs onCreate and onResume in one go.
        apEnabled = true;
        HotspotDetailsActivity a = Robolectric.buildActivity(HotspotDetailsActivity.class,
                extras(HotspotDetailsActivity.class, 1, 1)).setup().get();
        idle();
        assertEquals("Hotspot is on", text(a, R.id.hotspotStatus));
        assertTrue(started("JioReplicationEngine"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The replication service is started with SERVICES_TO_START 2 and START_SECURE true; the
        // defaults 0 and false would fail these checks.
        assertEquals(2, service.getIntExtra("SERVICES_TO_START", 0));
        assertTrue(service.getBooleanExtra("START_SECURE", false));
        View cont = a.findViewById(R.id.continueButton);
        // isShown needs the view and all its parents to be visible, beyond being enabled.
        assertTrue(cont.isShown() && cont.isEnabled());

        cont.performClick();
        Intent next = next(a);
        assertEquals("PictureMatchingActivity", screen(next));
        // The extra must be present and non-negative; -1 is the default when it is missing.
        assertTrue(next.getIntExtra(X + "picture.matching.show.picture", -1) >= 0);
        assertTrue(next.getStringExtra(X + "hotspot_name").startsWith("SNW - "));
        // No ssid is passed on here; instead the hotspot name reaches the on-screen instruction.
        assertNull(next.getStringExtra(X + "ssid"));
        assertTrue(text(a, R.id.instruction).contains(next.getStringExtra(X + "hotspot_name")));
    }

    /** Sender joining an Android peer: scan results listed, the device hotspot picked, Continue. */
    @Test
    public void senderPicksDeviceHotspot() {
        HotspotDetailsActivity a = Robolectric.buildActivity(HotspotDetailsActivity.class,
                extras(HotspotDetailsActivity.class, 0, 1)).setup().get();
        scan("HomeNet", "SNWBOX-7", "SNW - 1A2B3C4D");
        ListView list = a.findViewById(android.R.id.list);
        // Of the three networks scanned, only two are listed.
        assertEquals(2, list.getAdapter().getCount());
        pick(list, "SNW - 1A2B3C4D");
        a.findViewById(R.id.continueButton).performClick();
        Intent next = next(a);
        assertEquals("PictureMatchingActivity", screen(next));
        assertEquals("SNW - 1A2B3C4D", next.getStringExtra(X + "ssid"));
    }

    /** Non-Android peer: the hotspot shows its name and fixed key, no Continue; the peer joining -> picture matching. */
    @Test
    public void otherPeerJoiningHotspotGoesToPictureMatching() {
        apEnabled = true;
        HotspotDetailsActivity a = Robolectric.buildActivity(HotspotDetailsActivity.class,
                extras(HotspotDetailsActivity.class, 1, 2)).setup().get();
        PeerEngine peer = bindPeer();
        // Status reads "Hotspot SNW - <name> is on", a newline, then the fixed password 12345678.
        assertTrue(text(a, R.id.hotspotStatus).matches("Hotspot SNW - \\w+ is on\nPassword: 12345678"));
        assertFalse(a.findViewById(R.id.continueButton).isShown());
        // The peer's removal callback, not a button, moves this screen on, and its peer id becomes
        // the target_device.
        peer.listener.onPeerDeviceRemoved(phone("IPH1", "peer-3"));
        Intent next = next(a);
        assertEquals("PictureMatchingActivity", screen(next));
        assertEquals("peer-3", ((JioPeerDevice) next.getParcelableExtra(X + "target_device")).getPeerId());
    }

    /** Sender hosting for a non-Android peer: the peer found is listed, Continue connects; its start -> picture matching. */
    @Test
    public void senderHostingConnectsListedPeer() {
        apEnabled = true;
        HotspotDetailsActivity a = Robolectric.buildActivity(HotspotDetailsActivity.class,
                extras(HotspotDetailsActivity.class, 0, 2)).setup().get();
        PeerEngine peer = bindPeer();
        JioPeerDevice iphone = phone("IPH1", null);
        // The device is both in discovered and announced through the listener before the list is
        // checked.
        peer.discovered.add(iphone);
        peer.listener.onPeerDeviceAdded(iphone);
        idle();
        assertTrue(a.findViewById(R.id.continueButton).isShown());
        assertEquals(1, ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount());
        a.findViewById(R.id.continueButton).performClick();
        // waitFor polls until Continue has sent "connect IPH1" to the engine.
        waitFor(() -> peer.sent.contains("connect IPH1"));
        // The screen moves on only once the peer reports the picture-matching start, with peer-3
        // as target.
        peer.didReceivePictureMatchingStart("peer-3");
        Intent next = next(a);
        assertEquals("PictureMatchingActivity", screen(next));
        assertEquals("peer-3", ((JioPeerDevice) next.getParcelableExtra(X + "target_device")).getPeerId());
    }

    /** The hotspot cannot be started (no setWifiApEnabled here): not-supported dialog, OK -> the Wi-Fi list;
     *  a box network is joined with the box key, Continue -> the nearby devices list. */
    @Test
    public void hotspotFailureJoinsListedBox() {
        HotspotDetailsActivity a = Robolectric.buildActivity(HotspotDetailsActivity.class,
                extras(HotspotDetailsActivity.class, 1, 1)).setup().get();
        // The failure dialog appears after setup, so the test polls for its fragment tag.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("HotspotFailureDialogFragment") != null);
        DialogFragment failed = dialog(a, "HotspotFailureDialogFragment");
        assertEquals("Hotspot not supported", ((TextView) failed.getDialog().findViewById(R.id.title)).getText().toString());
        failed.getDialog().findViewById(R.id.actionButton).performClick();
        scan("SNWBOX-7", "HomeNet");
        assertEquals("Select a network", text(a, R.id.hotspotStatus));
        ListView list = a.findViewById(android.R.id.list);
        // Of the two scanned networks, only SNWBOX-7 is listed.
        assertEquals(1, list.getAdapter().getCount());

        pick(list, "SNWBOX-7");
        ShadowWifiManager wifi = shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
        // The network the activity enabled on picking the row; its saved key must be 12345678 in
        // the quoted form WifiConfiguration uses for passphrases.
        int netId = wifi.getLastEnabledNetwork().first;
        assertEquals("\"12345678\"", wifi.getWifiConfiguration(netId).preSharedKey);
        connectWifi("SNWBOX-7", netId);
        a.findViewById(R.id.continueButton).performClick();
        assertEquals("JioNearByDevicesActivity", screen(next(a)));
    }

    /** No hotspot but a preferred box network: OK joins the box and goes on to the nearby devices list. */
    @Test
    public void hotspotFailureJoinsPreferredBox() {
        // With a preferred box SSID stored, OK leads on without a row being picked.
        JioSwitchApplication.setStringPreference(X + "preferred_box_ssid", "SNWBOX-7");
        BoxNetworkController boxes = BoxNetworkController.getInstance();
        // BoxNetworkController's own managers are reached by reflection and set so it sees network
        // id 3 connected on Wi-Fi with extra info "SNWBOX-7", quoted as Android reports SSIDs.
        WifiManager boxWifi = ReflectionHelpers.getField(boxes, "mWifiManager");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(3);
        shadowOf(boxWifi).setConnectionInfo(info);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        net.setExtraInfo("\"SNWBOX-7\"");
        shadowOf((ConnectivityManager) ReflectionHelpers.getField(boxes, "mConnectivityManager")).setActiveNetworkInfo(net);

        HotspotDetailsActivity a = Robolectric.buildActivity(HotspotDetailsActivity.class,
                extras(HotspotDetailsActivity.class, 1, 2)).setup().get();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("HotspotFailureDialogFragment") != null);
        dialog(a, "HotspotFailureDialogFragment").getDialog().findViewById(R.id.actionButton).performClick();
        idle();
        // A network-state broadcast and then a scan on the controller's WifiManager that shows
        // SNWBOX-7 let it notice the joined box.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        scanOn(boxWifi, "SNWBOX-7");
        assertEquals("JioNearByDevicesActivity", screen(next(a)));
        assertTrue(started("JioReplicationEngine"));
    }

    /** Back leaves for the screen the app came from. */
    @Test
    public void backReturnsToPreviousScreen() {
        Intent from = new Intent(RuntimeEnvironment.getApplication(), StartPeerActivity.class);
        HotspotDetailsActivity a = Robolectric.buildActivity(HotspotDetailsActivity.class,
                extras(HotspotDetailsActivity.class, 0, 1).putExtra(X + "return_to_activity", from)).setup().get();
        a.onBackPressed();
        assertEquals("StartPeerActivity", screen(next(a)));
    }
}
