/*
 * Drives StartActivity under Robolectric and checks where each home-screen button leads, how the
 * screen follows network changes and back presses, and how it reacts when location is off or
 * permissions are missing. The static helpers set device state through Robolectric shadows:
 * granted permissions, the write-settings app op, location mode and the active Wi-Fi network. They
 * also run the main looper, and StartPeerActivityTest reuses them. Each test starts from
 * readyDevice and a StandInServer rule at the app's box URL, then launches the screen. It checks
 * the next started intent, the dialogs or the stored preferences. Work done on other threads is
 * awaited by polling, with short real sleeps between looper idles.
 */
package com.zenlerio.jio.switchapp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.AppMonitorService;
import com.zenlerio.jio.switchapp.utils.ConnectivityReceiver;
import com.zenlerio.jio.switchapp.utils.TransferLogService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

import standin.StandInServer;

/** The home screen's jobs (reached as the splash leaves it) and the device state the start path's tests share. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * Prefix joined to the extra and preference key names the tests read; for example, X +
     * "transfer_type" gives "com.zenlerio.jio.jioswitch.transfer_type".
     */
    static final String X = "com.zenlerio.jio.jioswitch.";
    /**
     * The permissions grantAll grants; tests deny a subset afterwards so the start path has
     * something to request.
     */
    static final String[] ASKED = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR,
            Manifest.permission.READ_SMS, Manifest.permission.READ_EXTERNAL_STORAGE};

    // ---- the device's state (host side) ----
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Granting every entry in ASKED lets the screen's permission check find nothing missing,
     * unless a test denies some again.
     */
    static void grantAll() { shadowOf(app()).grantPermissions(ASKED); }

    static void canWriteSettings(boolean allowed) {
        // MODE_ERRORED rather than MODE_ALLOWED for this uid and package makes the screen see
        // settings as unwritable and open the write-settings page.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static void location(boolean on) {
        // High accuracy counts as on; LOCATION_MODE_OFF makes the screen show its LocationRequired
        // dialog on resume.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE,
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
    }

    /** Joins the phone to the Wi-Fi network ssid. */
    static void onWifi(String ssid) {
        // Sets state only and sends no broadcast; callers that need a running screen to react send
        // CONNECTIVITY_ACTION themselves.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The name is wrapped in double quotes in both the NetworkInfo extra info and the WifiInfo
        // SSID, so code reading either source sees the same value.
        shadowOf(info).setExtraInfo("\"" + ssid + "\"");
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("\"" + ssid + "\"");
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** A phone where nothing stops the home screen: permissions granted, settings writable, location on. */
    static void readyDevice() {
        grantAll();
        canWriteSettings(true);
        location(true);
        // An ordinary network name, which otherPeerOffBoxAsksForWifiFirst relies on to keep the
        // phone off the box.
        onWifi("HomeNet");
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then, so posted and
     * delayed work such as dialogs and timed finishes happens on demand.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Waits for the activity to start something for a result (the permission check runs on its own thread). */
    static ShadowActivity.IntentForResult awaitForResult(android.app.Activity a) throws InterruptedException {
        ShadowActivity.IntentForResult r = null;
        // Up to 100 rounds: a 20 ms real sleep for the checking thread, then 10 ms of looper time
        // for what it posted. Returns null if nothing was started within about three seconds. Each
        // call consumes one started-for-result intent.
        for (int i = 0; i < 100 && (r = shadowOf(a).getNextStartedActivityForResult()) == null; i++) {
            Thread.sleep(20);
            idle(10);
        }
        return r;
    }

    static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Returns null when no fragment carries the tag, which is how the location test sees a
     * dismissed dialog.
     */
    static DialogFragment dialog(StartActivity a, String tag) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The in-store box stand-in, up for the test: the home screen signals the box on every resume
     * (with retries that would keep the app's request threads busy for half a minute if nothing answered).
     */
    static class Box extends org.junit.rules.ExternalResource {
        StandInServer box;
        /**
         * Started at JioSwitchApplication.getBoxUrl() with the "box" data directory before each
         * test and stopped after it, so the home screen's resume-time requests get answered.
         */
        @Override protected void before() throws Throwable { box = StandInServer.start(JioSwitchApplication.getBoxUrl(), StandInServer.dataDir("box")); }
        @Override protected void after() { box.stop(); }
    }

    @org.junit.Rule public Box box = new Box();
    /**
     * Kept so tests can drive the lifecycle (pause, stop, restart, resume) after launch.
     */
    ActivityController<StartActivity> c;
    StartActivity start;

    void launch() {
        // setup() takes the activity through create, start, resume and visible; the idle then runs
        // work posted during resume.
        c = Robolectric.buildActivity(StartActivity.class, new Intent(app(), StartActivity.class)).setup();
        start = c.get();
        idle(100);
    }

    @Before
    public void device() { readyDevice(); }

    @Test
    public void sendOpensPeerScreenAsSender() {
        launch();
        // Send starts the peer screen with transfer_type 0 (Receive gives 1) and finishes the home
        // screen; the terms-accepted preference is checked only for being set.
        start.findViewById(R.id.connectAsSenderButton).performClick();
        idle(100);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(StartPeerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra(X + "transfer_type", -1));
        assertTrue(start.isFinishing());
        assertNotNull(JioSwitchApplication.getStringPreference(X + "tandc_accepted", null));
    }

    @Test
    public void receiveOnBoxLogsStartAndOpensPeerScreen() throws Exception {
        // Joins a network named like the box's so the receive path takes its on-box branch.
        onWifi("SNWBOX-7");
        // the system binds StartActivity to the app's TransferLogService
        TransferLogService service = Robolectric.buildService(TransferLogService.class).create().get();
        Intent bind = new Intent(app(), TransferLogService.class);
        // Robolectric does not bind for real; this maps the bind intent to the live service's
        // binder, so StartActivity talks to an actual TransferLogService.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        launch();
        start.findViewById(R.id.connectAsReceiverButton).performClick();
        idle(100);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(StartPeerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra(X + "transfer_type", -1));
        // Blocks for up to 5000 ms until the server records the log POST.
        StandInServer.Request log = box.box.await("POST", "/snw/users/1/transferlogs", 5000);
        assertTrue(log.body, log.body.contains("Transfer initiated"));
        // the answer is handled on the posting thread; instore_customer is written last
        for (int i = 0; i < 100 && !JioSwitchApplication.containsPreference(X + "instore_customer"); i++) {
            Thread.sleep(20);
            idle(10);
        }
        assertEquals("1001", JioSwitchApplication.getStringPreference(X + "store_id", null));
        assertTrue(JioSwitchApplication.getBooleanPreference(X + "instore_customer", false));
    }

    @Test
    public void termsLinkOpensTerms() {
        launch();
        start.findViewById(R.id.tandcLink).performClick();
        idle(100);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(TandCsActivity.class.getName(), next.getComponent().getClassName());
        // The terms link leaves the home screen running; building TandCsActivity from its intent
        // shows that the WebView loads eula_url.
        assertFalse(start.isFinishing());
        TandCsActivity terms = Robolectric.buildActivity(TandCsActivity.class, next).setup().get();
        assertEquals(app().getString(R.string.eula_url),
                shadowOf((android.webkit.WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void networkLineFollowsTheNetwork() {
        launch();
        onWifi("SNWBOX-3");
        // The broadcast makes the running screen rewrite its network line and store the box SSID
        // as preferred_box_ssid.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertTrue(text(start, R.id.deviceNetworkInfo), text(start, R.id.deviceNetworkInfo).trim().endsWith("\nconnected to switchNwalk Wi-Fi SNWBOX-3"));
        assertEquals("SNWBOX-3", JioSwitchApplication.getStringPreference(X + "preferred_box_ssid", null));
        // With no active network, the same broadcast turns the line into the not-connected
        // message.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertTrue(text(start, R.id.deviceNetworkInfo).trim().endsWith("\nNot connected to any network."));
    }

    @Test
    public void installOpensRecommendedApps() {
        launch();
        start.findViewById(R.id.installRecommendedAppsButton).performClick();
        idle(100);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(JioAppsListActivity.class.getName(), next.getComponent().getClassName());
        // The install button opens the apps list with which_app_list 2.
        assertEquals(2, next.getIntExtra(X + "which_app_list", -1));
    }

    @Test
    public void termsBackStepsThroughPagesFirst() {
        launch();
        start.findViewById(R.id.tandcLink).performClick();
        idle(100);
        TandCsActivity terms = Robolectric.buildActivity(TandCsActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        android.webkit.WebView web = terms.findViewById(R.id.webView);
        shadowOf(web).pushEntryToHistory(app().getString(R.string.eula_url));
        // Two history entries leave one step to go back. The first back press moves the WebView
        // back and keeps the screen; the second, with no history left, finishes it.
        shadowOf(web).pushEntryToHistory(app().getString(R.string.eula_url) + "#privacy");
        terms.onBackPressed();
        assertFalse(terms.isFinishing());
        terms.onBackPressed();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void backAsksThenExits() {
        launch();
        start.onBackPressed();
        idle(10);
        DialogFragment d = dialog(start, "ExitConfirmDialogFragment");
        d.getDialog().findViewById(R.id.noButton).performClick();
        // No must leave nothing scheduled: the screen is still running even after 2000 ms.
        idle(2000);
        assertFalse(start.isFinishing());
        start.onBackPressed();
        idle(10);
        dialog(start, "ExitConfirmDialogFragment").getDialog().findViewById(R.id.yesButton).performClick();
        // Yes finishes only after a delay: not at 1000 ms, but by 1600 ms, when the finished
        // preference is also set.
        idle(1000);
        assertFalse(start.isFinishing());
        idle(600);
        assertTrue(start.isFinishing());
        assertTrue(JioSwitchApplication.getBooleanPreference(X + "finished", false));
    }

    @Test
    public void locationOffWarnsAndOpensSettings() {
        location(false);
        launch();
        DialogFragment d = dialog(start, "LocationRequired");
        assertNotNull(d);
        d.getDialog().findViewById(R.id.okButton).performClick();
        // OK on the dialog opens the location settings page for a result.
        ShadowActivity.IntentForResult r = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, r.intent.getAction());
        // Location is on before the result arrives, and the result code is CANCELED. The dialog
        // going away shows that the screen rereads the setting rather than trusting the code.
        location(true);
        shadowOf(start).receiveResult(r.intent, android.app.Activity.RESULT_CANCELED, null);
        idle(10);
        assertNull(dialog(start, "LocationRequired"));
    }

    @Test
    public void locationStillOffAfterSettingsWarnsOnce() {
        location(false);
        launch();
        dialog(start, "LocationRequired").getDialog().findViewById(R.id.okButton).performClick();
        ShadowActivity.IntentForResult r = shadowOf(start).getNextStartedActivityForResult();
        // back from the settings page with location still off
        c.pause().stop().restart();
        shadowOf(start).receiveResult(r.intent, android.app.Activity.RESULT_CANCELED, null);
        c.resume();
        idle(10);
        // Counting tagged fragments shows that the result and the following resume together leave
        // one warning dialog, not two.
        int shown = 0;
        for (android.support.v4.app.Fragment f : start.getSupportFragmentManager().getFragments()) {
            if ("LocationRequired".equals(f.getTag())) shown++;
        }
        assertEquals(1, shown);
    }

    static String dialogMessage() {
        // Reads the message of the most recently shown dialog of any kind.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String warning(String... missing) {
        StringBuilder list = new StringBuilder();
        // Each missing name goes on its own " - " line, separated by newlines; warning("A", "B")
        // gives " - A\n - B" plus the plural count string for 2.
        for (String m : missing) list.append(list.length() > 0 ? "\n" : "").append(" - ").append(m);
        return app().getString(R.string.permissions_warning,
                app().getResources().getQuantityString(R.plurals.permissions_count, missing.length, missing.length), list);
    }

    @Test
    public void missingPermissionsAreRequestedAndListed() throws Exception {
        // Only these two are missing, so the checker's request names exactly these, in ASKED
        // order, with request code 100.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        launch();
        ShadowActivity.IntentForResult r = awaitForResult(start);
        assertEquals(100, r.requestCode);
        String[] asked = r.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE}, asked);

        // the user refuses location and allows phone state
        start.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        idle(10);
        assertEquals(warning(app().getString(R.string.permission_access_location)), dialogMessage());
        boolean monitorStarted = false;
        // Even with location refused, the screen carries on: AppMonitorService is started and
        // ConnectivityReceiver is enabled.
        for (Intent i : shadowOf(app()).getAllStartedServices()) monitorStarted |= i.getComponent().getClassName().equals(AppMonitorService.class.getName());
        assertTrue(monitorStarted);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), ConnectivityReceiver.class)));
    }

    @Test
    public void unwritableSettingsAreAskedFirstAndListed() throws Exception {
        canWriteSettings(false);
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        launch();
        // the checker opens the settings page and asks for the permission
        ShadowActivity.IntentForResult ask = awaitForResult(start), settings = awaitForResult(start);
        if (ask.intent.getAction().equals(Settings.ACTION_MANAGE_WRITE_SETTINGS)) {
            ShadowActivity.IntentForResult first = ask;
            ask = settings;
            settings = first;
        }
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app().getPackageName(), settings.intent.getDataString());
        assertEquals(100, settings.requestCode);
        assertEquals(100, ask.requestCode);
        start.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle(10);
        // No warning appears while the settings page is still open.
        assertNull(ShadowDialog.getLatestDialog());   // waits for the settings page

        // Settings come back still unwritable, so the warning lists phone state and then modifying
        // settings.
        shadowOf(start).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        idle(10);
        assertEquals(warning(app().getString(R.string.permission_read_phone_state), app().getString(R.string.permission_modify_settings)),
                dialogMessage());
        // coming back to the screen does not ask again
        c.pause().resume();
        // A real pause gives any checking thread time to run; a null result shows that resuming
        // did not ask again.
        Thread.sleep(100);
        assertNull(shadowOf(start).getNextStartedActivityForResult());
    }
}
