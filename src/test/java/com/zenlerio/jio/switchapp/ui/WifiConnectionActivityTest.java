/*
 * Drives WifiConnectionActivity through PairingHost helpers, calling `reset` before and `release`
 * after each test. In each test `scan` offers networks, `pick` chooses one in the list,
 * `connectWifi` reports the join, and `next` and `screen` read where Continue leads. The `list`
 * helper idles first so the fragment in fragment_container reflects the latest scan. The tests
 * cover a password-protected other network, a box network next to a device hotspot, and the
 * reconnect case with no next screen, which returns RESULT_OK.
 */
package com.zenlerio.jio.switchapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.WifiListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

import standin.StandInServer;

import static com.zenlerio.jio.switchapp.ui.PairingHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectionActivityTest {

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() {
        release();
    }

    private static WifiListFragment list(WifiConnectionActivity a) {
        // Idling first applies posted fragment transactions and scan results before the fragment
        // is looked up.
        idle();
        return (WifiListFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Other network (open networks accepted): password dialog, network joined, Continue -> next screen. */
    @Test
    public void otherNetworkWithPasswordContinuesToNextScreen() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WifiConnectionActivity.class)
                .putExtra(X + "NEXT_ACTIVITY", new Intent(app, JioAppsListActivity.class))
                .putExtra(X + "open_networks_accepted", true);
        WifiConnectionActivity a = Robolectric.buildActivity(WifiConnectionActivity.class, intent).setup().get();
        scan("HomeNet");
        pick((ListView) list(a).getView().findViewById(android.R.id.list), "HomeNet");

        // Picking a network without a saved configuration must raise the password dialog.
        DialogFragment password = dialog(a, "WifiPasswordInputDialogFragment");
        ((EditText) password.getDialog().findViewById(R.id.passwordEditText)).setText("secret99");
        password.getDialog().findViewById(R.id.continueButton).performClick();
        idle();
        // The joined network is read from the WifiManager shadow: the last enabled id leads to the
        // added configuration, whose SSID and key are stored wrapped in double quotes, as
        // WifiConfiguration expects for text values.
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        int netId = wifi.getLastEnabledNetwork().first;
        WifiConfiguration added = wifi.getWifiConfiguration(netId);
        assertEquals("\"HomeNet\"", added.SSID);
        assertEquals("\"secret99\"", added.preSharedKey);

        // Reporting the join under the same id is what lets Continue go on.
        connectWifi("HomeNet", netId);
        list(a).getView().findViewById(R.id.continueButton).performClick();
        Intent next = next(a);
        assertEquals("JioAppsListActivity", screen(next));
        // The chosen SSID is passed on to the next screen.
        assertEquals("HomeNet", next.getStringExtra(X + "ssid"));
    }

    /** A box network goes on to the next screen with its SSID and tells the box it is used; a device hotspot goes to picture matching. */
    @Test
    public void boxAndHotspotNetworksContinueDifferently() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"SNWBOX-7\"";
        // The box network is saved in advance, so picking it must enable that saved id instead of
        // adding a new one.
        int boxId = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).addNetwork(saved);
        // A local server is started at the app's box URL with the box data directory and is always
        // stopped in the finally block, even when an assertion fails.
        StandInServer box = StandInServer.start(JioSwitchApplication.getBoxUrl(), StandInServer.dataDir("box"));
        try {
            Intent intent = extras(WifiConnectionActivity.class, 0, 3)
                    .putExtra(X + "NEXT_ACTIVITY", extras(JioNearByDevicesActivity.class, 0, 3));
            WifiConnectionActivity a = Robolectric.buildActivity(WifiConnectionActivity.class, intent).setup().get();
            scan("SNWBOX-7", "SNW - 1A2B3C4D", "HomeNet");
            // Three networks are scanned but only two are listed.
            assertEquals(2, ((ListView) list(a).getView().findViewById(android.R.id.list)).getAdapter().getCount());
            pick((ListView) list(a).getView().findViewById(android.R.id.list), "SNWBOX-7");
            assertEquals(boxId, (int) shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getLastEnabledNetwork().first);
            connectWifi("SNWBOX-7", boxId);
            list(a).getView().findViewById(R.id.continueButton).performClick();
            Intent next = next(a);
            assertEquals("JioNearByDevicesActivity", screen(next));
            assertEquals("SNWBOX-7", next.getStringExtra(X + "ssid"));
            // Continue on the box network must also call webapi.php with action=device_info and
            // usebox=true, which is how the box is told it is in use.
            waitFor(() -> box.received().stream().anyMatch(r -> r.path.equals("/webapi.php")
                    && r.query.contains("action=device_info") && r.query.contains("usebox=true")));

            // A second activity built from the same intent picks the hotspot and must go to
            // PictureMatchingActivity instead, still passing the SSID.
            WifiConnectionActivity b = Robolectric.buildActivity(WifiConnectionActivity.class, intent).setup().get();
            scan("SNW - 1A2B3C4D");
            pick((ListView) list(b).getView().findViewById(android.R.id.list), "SNW - 1A2B3C4D");
            list(b).getView().findViewById(R.id.continueButton).performClick();
            next = next(b);
            assertEquals("PictureMatchingActivity", screen(next));
            assertEquals("SNW - 1A2B3C4D", next.getStringExtra(X + "ssid"));
        } finally {
            box.stop();
        }
    }

    /** Opened to reconnect (no next screen): Continue on the joined network hands back RESULT_OK. */
    @Test
    public void withoutNextScreenReturnsOk() {
        // With SHOW_WIFI_LIST set and no NEXT_ACTIVITY extra, Continue finishes the activity
        // instead of starting a screen.
        Intent intent = extras(WifiConnectionActivity.class, 1, 1).putExtra("SHOW_WIFI_LIST", true);
        WifiConnectionActivity a = Robolectric.buildActivity(WifiConnectionActivity.class, intent).setup().get();
        // The join is reported before the scan, so the network is already connected when it is
        // picked.
        connectWifi("SNWBOX-7", 3);
        scan("SNWBOX-7");
        pick((ListView) list(a).getView().findViewById(android.R.id.list), "SNWBOX-7");
        list(a).getView().findViewById(R.id.continueButton).performClick();
        assertTrue(a.isFinishing());
        // RESULT_OK tells the screen that opened this one that the network was rejoined.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
