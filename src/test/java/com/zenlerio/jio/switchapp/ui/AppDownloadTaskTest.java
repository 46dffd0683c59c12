/*
 * Runs the partner-app install flow under Robolectric: JioAppsListActivity opens with profile
 * extras, rows are unticked, Install is pressed and files come from a StandInServer on the box
 * URL. AppMonitorService is created by hand and returned from bindService, so the activity and the
 * test share one instance, and getAppFile shows what was stored. Tests poll with runUntil and read
 * installer launches from the application's started-activity queue. setUp starts only the server;
 * each test starts its own box, sometimes on an edited copy of its data.
 */
package com.zenlerio.jio.switchapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.alljoyn.BusHandler;
import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.AppMonitorService;
import com.zenlerio.jio.switchapp.utils.HostNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** Installing a partner app in the store: its file comes from the box, is checked against its SHA-256, then installed. */
@RunWith(RobolectricTestRunner.class)
public class AppDownloadTaskTest {
    /**
     * Prefix of the intent extra keys the activity reads.
     */
    private static final String X = "com.zenlerio.jio.jioswitch.";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private StandInServer box;
    /**
     * Kept so tearDown destroys the same instance that bindService hands out.
     */
    private ServiceController<AppMonitorService> monitor;
    private ActivityController<JioAppsListActivity> screen;
    /**
     * The activity from screen; its selectedApps, downloadExecutor and lastUpdateTime fields are
     * read directly by the tests.
     */
    private JioAppsListActivity list;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(JioSwitchApplication.getServerUrl(), StandInServer.dataDir("server"));
        monitor = Robolectric.buildService(AppMonitorService.class).create();
        // Any bindService for AppMonitorService now gets this binder, so the activity uses the
        // monitor created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppMonitorService.class),
                monitor.get().onBind(null));
        HostNetwork.joinWifi("SNWBOX-1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage, with room
        // The transfer folder reports 100000 blocks, 50000 of them free and 50000 available.
        ShadowStatFs.registerStats(BusHandler.transferDirectory, 100000, 50000, 50000);
        clearDownloads();
    }

    @After
    public void tearDown() {
        monitor.destroy(); // it leaves no activation listener to a later test
        server.stop();
        box.stop();
        clearDownloads();
    }

    /** The download folder is one for the whole run (a static path): each test starts and leaves it empty. */
    private static void clearDownloads() {
        // listFiles gives null if the folder is missing, which the loop condition allows. Only
        // direct entries are deleted.
        File[] downloaded = BusHandler.transferDirectory.listFiles();
        for (int i = 0; downloaded != null && i < downloaded.length; i++) downloaded[i].delete();
    }

    /**
     * Polls done up to 300 times. Each round runs 20 ms of main-looper time, then sleeps 10 ms of
     * real time so worker threads can post back. On timeout the last call's false is returned
     * instead of throwing.
     */
    private static boolean runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        return done.call();
    }

    /** Opens the partner apps list as the start screen does, unticks the rows of leaveOut and presses Install (both apps are selected by default). */
    private SparseArray<JioAppObject> installApps(String... leaveOut) throws Exception {
        Intent open = new Intent(app, JioAppsListActivity.class).putExtra(X + "which_app_list", 2)
                .putExtra(X + "gender", "F").putExtra(X + "age_group", "25-34");
        screen = Robolectric.buildActivity(JioAppsListActivity.class, open).setup();
        list = screen.get();
        // The list fragment and its Install button are not there right after setup(), so the test
        // waits for both before touching rows.
        assertTrue("apps listed", runUntil(() -> list.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null
                && list.findViewById(R.id.installButton) != null));
        View install = installButton();

        ListView rows = list.findViewById(android.R.id.list);
        // Child i matches adapter position i only while the list is unscrolled, which holds for a
        // freshly built two-row list.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Arrays.asList(leaveOut).contains(((JioAppObject) rows.getItemAtPosition(i)).getPackageName())) {
                // Every row starts ticked, so one click unticks it.
                rows.getChildAt(i).findViewById(R.id.installCheckbox).performClick();
            }
        }
        install.performClick();
        assertTrue(runUntil(() -> list.selectedApps != null));
        // With one package left out, 2 - 1 = 1 app stays selected.
        assertEquals(2 - leaveOut.length, list.selectedApps.size());
        return list.selectedApps;
    }

    /** The screen's Install button, not a list row's. */
    private View installButton() {
        // Only the fragment root's direct children are searched, so an installButton id nested
        // inside a list row is never matched.
        ViewGroup shown = (ViewGroup) list.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        for (int i = 0; i < shown.getChildCount(); i++) {
            if (shown.getChildAt(i).getId() == R.id.installButton) return shown.getChildAt(i);
        }
        return null;
    }

    /**
     * Linear scan by package name; null if no app has it.
     */
    private static JioAppObject find(SparseArray<JioAppObject> apps, String packageName) {
        for (int i = 0; i < apps.size(); i++) {
            if (apps.valueAt(i).getPackageName().equals(packageName)) return apps.valueAt(i);
        }
        return null;
    }

    /** The packages the installer was started for (file names of the started ACTION_VIEW intents). */
    private List<String> installerStarts() {
        List<String> files = new ArrayList<>();
        // Each getNextStartedActivity removes one intent, so non-installer starts are dropped too
        // and a later call only sees newer launches.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction()) && "application/vnd.android.package-archive".equals(i.getType())) {
                // The URI's last segment is the APK file name, e.g. com.example.weather.apk in the
                // third test.
                files.add(i.getData().getLastPathSegment());
            }
        }
        return files;
    }

    @Test
    public void appFilesFromTheBoxPassTheirCheckAndGoToTheInstaller() throws Exception {
        box = StandInServer.start(JioSwitchApplication.getBoxUrl(), StandInServer.dataDir("box"));
        SparseArray<JioAppObject> apps = installApps();
        JioAppObject notes = find(apps, "com.example.notes");

        assertTrue("downloaded and checked", runUntil(() -> notes.getState() == 4 && find(apps, "com.example.weather").getState() == 4));
        StandInServer.Request get = box.await("GET", "/apps/com.example.notes.apk", 100);
        // On failure the message shows both servers' received requests.
        assertNotNull(box.received() + " " + server.received(), get);
        assertEquals("sid=1001", get.query);
        assertNotNull(get.header("X-SNW-DEVICE"));
        // The stored file must match the box's bytes exactly.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(StandInServer.dataDir("box"), "apps/com.example.notes.apk").toPath()),
                Files.readAllBytes(monitor.get().getAppFile(notes).toPath())));
        List<String> installed = new ArrayList<>();
        // addAll returns true only when something was added, so a round without new launches keeps
        // polling while installed accumulates across rounds.
        runUntil(() -> installed.addAll(installerStarts()) && installed.size() == 2);
        assertEquals(2, installed.size());
    }

    /** One byte changed, same size: not installed, the file is cleared, and the row's Retry downloads it again. */
    @Test
    public void fileThatFailsTheCheckIsClearedAndRetryDownloadsItAgain() throws Exception {
        // The copy is edited, so the box data shared with other tests stays intact.
        File data = StandInServer.copyOf(StandInServer.dataDir("box"));
        File notesApk = new File(data, "apps/com.example.notes.apk");
        byte[] good = Files.readAllBytes(notesApk.toPath());
        byte[] bad = good.clone();
        // Flips the low bit of the middle byte: the length is unchanged, so only the SHA-256 check
        // can reject it.
        bad[bad.length / 2] ^= 1;
        Files.write(notesApk.toPath(), bad);
        box = StandInServer.start(JioSwitchApplication.getBoxUrl(), data);
        // Weather is unticked, so Notes is the only download.
        JioAppObject notes = find(installApps("com.example.weather"), "com.example.notes");

        assertTrue(runUntil(() -> notes.getState() == 8));
        // Retry is pressed only after downloadExecutor is cleared, so it starts a fresh run.
        assertTrue(runUntil(() -> list.downloadExecutor == null)); // the download run has ended
        assertTrue(installerStarts().isEmpty());
        assertNull("the bad file is cleared", monitor.get().getAppFile(notes));

        // the box serves the right file again; Retry on the Notes row fetches it and it is installed
        Files.write(notesApk.toPath(), good);
        ListView rows = list.findViewById(android.R.id.list);
        // Notes sits at position 0, as in the third test, where Memo takes its place there.
        rows.getChildAt(0).findViewById(R.id.retryButton).performClick();
        assertTrue(runUntil(() -> notes.getState() == 4));
        List<String> installed = new ArrayList<>();
        runUntil(() -> installed.addAll(installerStarts()) && !installed.isEmpty());
        assertEquals(1, installed.size());
        assertTrue(installed.get(0), installed.get(0).contains("notes"));
    }

    /**
     * Notes' file is slow to come. Meanwhile the user steps away and back, and the reloaded list holds Memo in
     * Notes' place: Notes' progress is not drawn on another app's row (find 10), and once the run ends the
     * screen's Install button works (find 14).
     */
    @Test
    public void listReloadedMidDownloadKeepsOtherRowsAndInstallWorks() throws Exception {
        // Port 0 lets the system pick a free port; try-with-resources closes it at the end.
        try (ServerSocket notesHost = new ServerSocket(0)) { // serves Notes' file, by hand
            // accept() below fails after 10 s instead of hanging if the app never asks for Notes'
            // file.
            notesHost.setSoTimeout(10000);
            File data = StandInServer.copyOf(StandInServer.dataDir("box"));
            File appsJson = new File(data, "snw/users/1/apps.json");
            String apps = new String(Files.readAllBytes(appsJson.toPath()), StandardCharsets.UTF_8);
            // Notes' URL in the box's app list now points at notesHost, so its download waits on
            // this test while Weather's comes from the box.
            Files.write(appsJson.toPath(), apps.replace("/apps/com.example.notes.apk",
                    "http://127.0.0.1:" + notesHost.getLocalPort() + "/notes.apk").getBytes(StandardCharsets.UTF_8));
            box = StandInServer.start(JioSwitchApplication.getBoxUrl(), data);
            JioAppObject weather = find(installApps(), "com.example.weather");
            assertTrue(runUntil(() -> weather.getState() == 4));

            // From now on the box lists Memo under Notes' place; pause and resume make the screen
            // load the list again.
            Files.write(appsJson.toPath(), apps.replace("com.example.notes", "com.example.memo").getBytes(StandardCharsets.UTF_8));
            screen.pause().resume();
            assertTrue("list reloaded", runUntil(() -> {
                ListView rows = list.findViewById(android.R.id.list);
                return rows.getChildCount() == 2 && "com.example.memo".equals(((JioAppObject) rows.getItemAtPosition(0)).getPackageName());
            }));
            // Weather's row is taken now, before Notes' bytes arrive, so its status can be checked
            // afterwards.
            View weatherRow = ((ListView) list.findViewById(android.R.id.list)).getChildAt(1);

            try (Socket notes = notesHost.accept()) { // the first 600000 of 1000000 bytes, then nothing more for now
                OutputStream out = notes.getOutputStream();
                // The header promises 1000000 bytes but 600000 are sent, so the download stays
                // unfinished until the socket closes.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000000\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.write(new byte[600000]);
                out.flush();
                // 600000 bytes sent lets lastUpdateTime pass 512000.
                assertTrue("Notes' progress came in", runUntil(() -> list.lastUpdateTime > 512000));
                // Weather's status must stay empty while Notes' progress is coming in.
                assertEquals("Weather row", "", ((TextView) weatherRow.findViewById(R.id.appDownloadStatus)).getText().toString());
            } // Notes' link drops, and the run ends

            assertTrue(runUntil(() -> list.downloadExecutor == null && installButton().isEnabled()));
            // Clears Weather's earlier installer launch from the queue, so the list below holds
            // only what the click starts.
            installerStarts(); // Weather's install from its download
            installButton().performClick();
            List<String> installed = new ArrayList<>();
            runUntil(() -> installed.addAll(installerStarts()));
            // Only Weather: Notes never finished, so it must not reach the installer.
            assertEquals("installer after Install", Arrays.asList("com.example.weather.apk"), installed);
        }
    }
}
