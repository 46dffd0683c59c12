/*
 * Tests the report screen that ends a transfer: on the receiving side it sends the queued transfer
 * log to a network endpoint and then shows a thank-you fragment, and on the sending side it offers
 * an exit behind a confirmation. Two StandInServer instances answer at the app's server and box
 * URLs, and the tests read their received requests to see where the log went. logServiceWithLog
 * builds a TransferLogService holding one finished log and binds it into the app, so the receiver
 * tests call it before launch. The tests differ by the network state they fake and by the answer
 * the server gives.
 */
package com.zenlerio.jio.switchapp.ui;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.AppThankYouFragment;
import com.zenlerio.jio.switchapp.utils.BoxNetworkController;
import com.zenlerio.jio.switchapp.utils.TransferLogService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

import static com.zenlerio.jio.switchapp.ui.PairingHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportSendingActivityTest {
    /**
     * The application receives the faked broadcasts and holds the bound service for every helper.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * server is replaced in refusedLogIsReported, so tearDown stops whichever instance is current.
     */
    private StandInServer server, box;

    @Before
    public void setUp() throws Exception {
        reset();
        // Each test starts on a phone that has a default SMS app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        // Each server serves the files of its own data directory at the exact URL the app reads,
        // so the app's real requests reach it.
        server = StandInServer.start(JioSwitchApplication.getServerUrl(), StandInServer.dataDir("server"));
        box = StandInServer.start(JioSwitchApplication.getBoxUrl(), StandInServer.dataDir("box"));
    }

    @After
    public void tearDown() {
        // release pairs with the reset in setUp.
        release();
        server.stop();
        box.stop();
    }

    /** The transfer log service as the transfer screens leave it: running, one finished log queued. */
    private void logServiceWithLog() {
        // Sticky, so a receiver the service registers later still gets the connectivity state at
        // once.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TransferLogService logs = Robolectric.buildService(TransferLogService.class).create().get();
        // Lets the service finish its create-time work before logging starts.
        idle();
        logs.startLogging();
        logs.addComment("light classes done");
        logs.addDevice(phone("1A2B3C4D", null), "src", "sourceDevice");
        logs.addDevice(phone("5E6F7A8B", null), "dest", "destinationDevice");
        // stopLogging(true) leaves the log finished and queued, which the test that waits for
        // transfer.json relies on.
        logs.stopLogging(true);
        // Registers this running service's binder for its intent, so when the report screen binds
        // TransferLogService it gets this instance and its queued log.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TransferLogService.class),
                new ComponentName(app, TransferLogService.class), logs.onBind(null));
    }

    /** True once the stand-in got this test's transfer log posted on the path. */
    private static boolean posted(StandInServer to, String path) {
        // Matching the body on the comment added in logServiceWithLog ties the request to this
        // test's log rather than to any other POST on that path.
        return to.received().stream().anyMatch(r -> r.method.equals("POST") && r.path.equals(path)
                && r.body.contains("light classes done"));
    }

    private static ReportSendingActivity launch(int transferType) {
        // transferType picks the side as these tests use it, 1 for receiver and 0 for sender, and
        // finishing is set as the transfer screens set it when they open this screen.
        Intent intent = extras(ReportSendingActivity.class, transferType, 1).putExtra(X + "finishing", true);
        return Robolectric.buildActivity(ReportSendingActivity.class, intent).setup().get();
    }

    private static Fragment shown(ReportSendingActivity a) {
        // The screen swaps its fragments in R.id.fragment_container; this returns whichever is
        // there now, or null.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Receiver: the transfer log goes to the server, thank-you screen, Continue -> StartActivity. */
    @Test
    public void receiverPostsLogThenContinuesToStart() throws Exception {
        logServiceWithLog();
        ReportSendingActivity a = launch(1);
        // The log must first reach the server's report path; only then does the test wait for the
        // thank-you fragment.
        waitFor(() -> posted(server, "/snw/mob/reports/transfer"));
        waitFor(() -> shown(a) instanceof AppThankYouFragment);
        shown(a).getView().findViewById(R.id.nextButton).performClick();
        Intent next = next(a);
        assertEquals("StartActivity", screen(next));
        // Continuing also marks the transfer as completed in the preferences.
        assertTrue(JioSwitchApplication.getBooleanPreference(X + "transfer_completed", false));
    }

    /** The Wi-Fi came back and the service posted the log before the report screen opened: the screen still ends. */
    @Test
    public void reportEndsWhenTheLogWasAlreadyPosted() throws Exception {
        logServiceWithLog();
        File queued = new File(app.getFilesDir(), "transfer.json");
        // transfer.json in the files directory is the log queued on disk; the test waits for it
        // before bringing the network back.
        waitFor(queued::exists);
        // A plain connectivity broadcast, as when Wi-Fi returns, makes the service post the queued
        // file.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Posted and deleted: the queue is empty when the report screen opens, which is the case
        // this test covers.
        waitFor(() -> posted(server, "/snw/mob/reports/transfer") && !queued.exists());
        ReportSendingActivity a = launch(1);
        waitFor(() -> shown(a) instanceof AppThankYouFragment);
        String message = ((TextView) shown(a).getView().findViewById(R.id.message)).getText().toString();
        // With nothing left to post, the screen must still end on its success text.
        assertFalse(message, message.contains("could not be sent"));
    }

    /** In the store (preferred box network, joined): the log goes to the box, not the server. */
    @Test
    public void logGoesToBoxWhenOnBoxNetwork() throws Exception {
        // The preferred SSID matches the one the faked networks report, so the box route applies.
        JioSwitchApplication.setStringPreference(X + "preferred_box_ssid", "SNWBOX-7");
        BoxNetworkController boxes = BoxNetworkController.getInstance();
        // BoxNetworkController keeps its own WifiManager and ConnectivityManager, read here by
        // reflection, so they are faked as well as the app's system services.
        WifiManager boxWifi = ReflectionHelpers.getField(boxes, "mWifiManager");
        onBoxNetwork((WifiManager) app.getSystemService(Context.WIFI_SERVICE), (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        onBoxNetwork(boxWifi, ReflectionHelpers.getField(boxes, "mConnectivityManager"));
        logServiceWithLog();
        ReportSendingActivity a = launch(1);
        // The Wi-Fi state is announced after the screen is open, so its receivers act on it.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        scanOn(boxWifi, "SNWBOX-7");
        waitFor(() -> posted(box, "/snw/users/1/transferlogs"));
        waitFor(() -> shown(a) instanceof AppThankYouFragment);
        // The log went to the box only, never to the server's report path.
        assertFalse(posted(server, "/snw/mob/reports/transfer"));
    }

    private static void onBoxNetwork(WifiManager wifi, ConnectivityManager connectivity) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo reports SSIDs in double quotes, so the quoted form is set here and as extra
        // info on the NetworkInfo below.
        shadowOf(info).setSSID("\"SNWBOX-7\"");
        shadowOf(info).setNetworkId(3);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        net.setExtraInfo("\"SNWBOX-7\"");
        shadowOf(connectivity).setActiveNetworkInfo(net);
    }

    /** The server refuses the log: the thank-you screen says the report could not be sent. */
    @Test
    public void refusedLogIsReported() throws Exception {
        // The running server is stopped so another can start at the same URL.
        server.stop();
        // A copy of the shared data directory keeps the 500 answer out of other tests.
        File data = StandInServer.copyOf(StandInServer.dataDir("server"));
        // A headers file beside transfer.json makes the server answer the report path with status
        // 500.
        Files.write(new File(data, "snw/mob/reports/transfer.json.headers").toPath(), "Status: 500\n".getBytes());
        server = StandInServer.start(JioSwitchApplication.getServerUrl(), data);
        logServiceWithLog();
        ReportSendingActivity a = launch(1);
        waitFor(() -> shown(a) instanceof AppThankYouFragment);
        String message = ((TextView) shown(a).getView().findViewById(R.id.message)).getText().toString();
        assertTrue(message, message.contains("could not be sent"));
    }

    /** Sender: Exit asks first; yes closes the app. */
    @Test
    public void senderExitsAfterConfirmation() {
        // Sending side: no log service is set up, and the next button leads to an exit
        // confirmation.
        ReportSendingActivity a = launch(0);
        shown(a).getView().findViewById(R.id.nextButton).performClick();
        // The confirmation is found by its fragment tag.
        DialogFragment confirm = dialog(a, "ExitConfirmDialogFragment");
        confirm.getDialog().findViewById(R.id.yesButton).performClick();
        waitFor(a::isFinishing);
        // Yes both finishes the screen and sets the finished preference.
        assertTrue(JioSwitchApplication.getBooleanPreference(X + "finished", false));
    }
}
