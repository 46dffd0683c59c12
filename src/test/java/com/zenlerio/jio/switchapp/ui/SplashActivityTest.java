/*
 * Checks the splash screen's version check against a StandInServer serving the appversion answer.
 * With no update or no answer the screen moves to StartActivity after a delay, and an optional or
 * mandatory update shows its dialog, which can open the store. The tests poll with short sleeps
 * and StartActivityTest.idle, since the check's answer comes from the server while the delayed
 * move waits on the main looper. launch and launch2 stop waiting once a dialog is visible or that
 * move is scheduled, and countChecks counts requests to see whether the check is repeated on
 * return to the screen.
 */
package com.zenlerio.jio.switchapp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.MandatoryUpgradeDialog;
import com.zenlerio.jio.switchapp.ui.transfer.UpgradeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import standin.StandInServer;

/** Launch through the manifest's launcher and each answer of the upgrade check. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Started by serve and left null in noAnswerGoesHome, which down allows for.
     */
    StandInServer server;
    /**
     * Kept so tests can cycle the splash's lifecycle and down can take it through pause, stop and
     * destroy.
     */
    ActivityController<SplashActivity> c;
    SplashActivity splash;

    @org.junit.Rule public StartActivityTest.Box box = new StartActivityTest.Box();

    @Before
    public void device() { StartActivityTest.readyDevice(); }

    @After
    public void down() {
        // The splash is torn down only if a test launched it.
        if (c != null) c.pause().stop().destroy();
        if (server != null) server.stop();
    }

    void serve(String appversion) throws Exception {
        File data = StandInServer.dataDir("server");
        if (appversion != null) {
            // Copying the shared data first keeps the changed appversion.json within this test.
            data = StandInServer.copyOf(data);
            // The given JSON becomes the server's answer to the appversion request.
            Files.write(new File(data, "snw/mob/appversion.json").toPath(), appversion.getBytes());
        }
        server = StandInServer.start(JioSwitchApplication.getServerUrl(), data);
    }

    /** Launches the launcher activity and runs the main looper until the check's answer has been handled. */
    void launch() throws Exception {
        Intent launcher = StartActivityTest.app().getPackageManager().getLaunchIntentForPackage(StartActivityTest.app().getPackageName());
        // The manifest's launch intent must point at SplashActivity.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        c = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        splash = c.get();
        // At most 300 rounds of 20 ms, about 6 seconds; if neither happens it returns anyway and
        // the test's own asserts fail.
        for (int i = 0; i < 300 && !splash.dialogVisible && !hasPosted(); i++) {
            Thread.sleep(20);
            StartActivityTest.idle(0);
        }
    }

    /** True once the delayed move to StartActivity is waiting on the main looper. */
    boolean hasPosted() {
        // The next scheduled task time is zero with nothing queued, so any positive time means the
        // move is pending.
        return shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0;
    }

    /**
     * Each call takes the next started activity intent off the queue, or null, so later calls see
     * only newer starts.
     */
    Intent next() { return shadowOf(splash).getNextStartedActivity(); }

    /** The button of the shown dialog of that type, waiting a while for the check's answer to show it. */
    View button(Class<? extends DialogFragment> type, int id) throws Exception {
        // The same 300 rounds of 20 ms as launch; null if no dialog of that type appears.
        for (int i = 0; i < 300; i++) {
            for (Fragment f : splash.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) return ((DialogFragment) f).getDialog().findViewById(id);
            }
            Thread.sleep(20);
            StartActivityTest.idle(0);
        }
        return null;
    }

    static void assertStore(Intent i) {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The store link is the market URL for this app's own package.
        assertEquals("market://details?id=" + StartActivityTest.app().getPackageName(), i.getDataString());
    }

    @Test
    public void noUpdateGoesHomeAfterDelay() throws Exception {
        serve(null);
        launch();
        // The check is a GET on the appversion path whose query names the package.
        StandInServer.Request r = server.await("GET", "/snw/mob/appversion", 1000);
        assertTrue(r.query, r.query.contains("package=" + splash.getPackageName()));
        // 1900 ms is too soon and 200 ms more is enough, so the delay falls after 1900 ms and by
        // 2100 ms.
        StartActivityTest.idle(1900);
        assertNull(next());
        StartActivityTest.idle(200);
        Intent home = next();
        assertEquals(StartActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Opens the home screen with the intent the splash sent, to check what it shows.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, home).setup().get();
        assertEquals("This phone: " + com.zenlerio.jio.jiocore.JioReplicationEngine.getLocalDevice().getDescription(false)
                + "\nconnected to Wi-Fi HomeNet", StartActivityTest.text(start, R.id.deviceNetworkInfo).trim());
        assertEquals("Version 1.0 release", StartActivityTest.text(start, R.id.appInfo));
        for (int id : new int[]{R.id.connectAsSenderButton, R.id.connectAsReceiverButton, R.id.installRecommendedAppsButton, R.id.sharesnwapps}) {
            assertEquals(View.VISIBLE, start.findViewById(id).getVisibility());
        }
    }

    @Test
    public void hiddenSplashWaitsUntilShownAgain() throws Exception {
        serve(null);
        launch();
        c.pause().stop();   // the user left before the delay ended
        // While stopped, the splash lets the delay pass without moving on and without finishing.
        StartActivityTest.idle(2100);
        assertNull(next());
        assertFalse(splash.isFinishing());
        // Coming back runs the check again; launch2 waits for its answer on the activity already
        // built.
        c.restart().resume();
        launch2();
        StartActivityTest.idle(2100);
        assertEquals(StartActivity.class.getName(), next().getComponent().getClassName());
        // Two requests: one at launch and one after coming back.
        assertEquals(2, countChecks());
    }

    @Test
    public void noAnswerGoesHome() throws Exception {
        // nothing listens on the server's port (wait while another run's stand-in holds it)
        URL url = new URL(JioSwitchApplication.getServerUrl());
        // Binding the server's host and port shows the port is free, and try-with-resources closes
        // the socket at once, so nothing answers the app's request.
        for (int i = 0; ; i++) {
            try (ServerSocket s = new ServerSocket()) {
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(url.getHost(), url.getPort()));
                break;
            } catch (java.net.BindException e) {
                // Gives up after more than 1200 retries of 100 ms, about two minutes.
                if (i > 1200) throw e;
                Thread.sleep(100);
            }
        }
        launch();
        StartActivityTest.idle(2100);
        // With no answer the splash still moves to StartActivity within the delay.
        assertEquals(StartActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void optionalUpdateAllowOpensStore() throws Exception {
        // currentVersion 2 with minimumVersion 1 is answered with the optional UpgradeDialog;
        // minimumVersion 2 below gives the mandatory one.
        serve("{\"currentVersion\":2,\"minimumVersion\":1}");
        launch();
        button(UpgradeDialog.class, R.id.yesButton).performClick();
        assertStore(next());
        // After opening the store the splash neither moves on nor finishes.
        StartActivityTest.idle(3000);
        assertNull(next());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void optionalUpdateDenyGoesHome() throws Exception {
        serve("{\"currentVersion\":2,\"minimumVersion\":1}");
        launch();
        // Declining falls back to the delayed move to StartActivity.
        button(UpgradeDialog.class, R.id.noButton).performClick();
        StartActivityTest.idle(2100);
        assertEquals(StartActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void mandatoryUpdateStaysInForce() throws Exception {
        serve("{\"currentVersion\":2,\"minimumVersion\":2}");
        launch();
        button(MandatoryUpgradeDialog.class, R.id.yesButton).performClick();
        // At this point no optional UpgradeDialog is among the fragments.
        for (Fragment f : splash.getSupportFragmentManager().getFragments()) assertFalse(f instanceof UpgradeDialog);
        assertStore(next());
        StartActivityTest.idle(3000);
        assertNull(next());
        assertFalse(splash.isFinishing());

        // back from the store: asked again, and the dialog is back
        c.pause().stop().restart().resume();
        launch2();
        assertEquals(2, countChecks());
        assertNotNull(button(MandatoryUpgradeDialog.class, R.id.yesButton));
        // While the mandatory dialog is up, nothing moves to StartActivity even after 3000 ms.
        StartActivityTest.idle(3000);
        assertNull(next());

        // leaving the dialog any other way closes the app
        for (Fragment f : splash.getSupportFragmentManager().getFragments()) ((DialogFragment) f).getDialog().cancel();
        StartActivityTest.idle(10);
        // Cancelling closes the splash without starting any screen.
        assertTrue(splash.isFinishing());
        assertNull(next());
    }

    void launch2() throws Exception {
        // The same wait as launch, for an activity already built and resumed.
        for (int i = 0; i < 300 && !splash.dialogVisible && !hasPosted(); i++) {
            Thread.sleep(20);
            StartActivityTest.idle(0);
        }
    }

    int countChecks() {
        int n = 0;
        // Counts only the appversion requests among all those the server received.
        for (StandInServer.Request r : server.received()) if (r.path.equals("/snw/mob/appversion")) n++;
        return n;
    }
}
