package com.zenlerio.jio.switchapp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zenlerio.jio.switchapp.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import app.sharing.AppSharing;

@RunWith(RobolectricTestRunner.class)
public class JioSnwAppShareActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File apk;

    /**
     * A rule from StartActivityTest that wraps each test here with its own setup and teardown.
     */
    @org.junit.Rule public StartActivityTest.Box box = new StartActivityTest.Box();

    @Before
    public void device() throws Exception {
        StartActivityTest.readyDevice();
        apk = tmp.newFile("installed.apk");
        // Nine bytes, the length the back-exit test checks.
        Files.write(apk.toPath(), "apk bytes".getBytes());
        // where the system keeps this app's package
        shadowOf(StartActivityTest.app().getPackageManager())
                .getInternalMutablePackageInfo(StartActivityTest.app().getPackageName()).applicationInfo.publicSourceDir = apk.getPath();
    }

    /**
     * Reads the whole response body; a refused connection surfaces as an IOException, which the
     * stop checks rely on.
     */
    static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void shareServesApkUntilClosed() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.sharesnwapps).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(JioSnwAppShareActivity.class.getName(), next.getComponent().getClassName());

        JioSnwAppShareActivity share = Robolectric.buildActivity(JioSnwAppShareActivity.class, next).setup().get();
        TextView url = share.findViewById(R.id.shareUrl);
        // Polls up to 200 times, a 20 ms sleep plus 10 ms of looper idling each, until the share
        // address is shown.
        for (int i = 0; i < 200 && url.getText().length() == 0; i++) {
            Thread.sleep(20);
            StartActivityTest.idle(10);
        }
        assertTrue(((TextView) share.findViewById(R.id.shareSsid)).getText().toString().startsWith("Wi-Fi: SHARESNW - "));
        // The shown URL must end with the sharing port and a slash.
        assertTrue(url.getText().toString().endsWith(":" + AppSharing.port + "/"));
        assertArrayEquals("apk bytes".getBytes(), get("http://127.0.0.1:" + AppSharing.port + "/downloadAPK/"));

        // Close finishes the screen at once, but the server's stop can lag behind it.
        share.findViewById(R.id.shareCloseButton).performClick();
        assertTrue(share.isFinishing());
        // a download the server is still closing holds the stop back for 5 s
        Thread.sleep(200);
        StartActivityTest.idle(5100);
        // Only an IOException counts as stopped; a successful read fails the test.
        try {
            get("http://127.0.0.1:" + AppSharing.port + "/downloadAPK/");
            fail("still serving");
        } catch (java.io.IOException expected) {
        }
    }

    /**
     * Opens the share screen directly, without going through the start screen.
     */
    static JioSnwAppShareActivity open() {
        return Robolectric.buildActivity(JioSnwAppShareActivity.class,
                new Intent(StartActivityTest.app(), JioSnwAppShareActivity.class)).setup().get();
    }

    @Test
    public void backExitStopsSharingAndLeaves() throws Exception {
        JioSnwAppShareActivity share = open();
        StartActivityTest.idle(100);
        // Nine bytes is the length of the "apk bytes" content written in setUp.
        assertEquals(9, get("http://127.0.0.1:" + AppSharing.port + "/downloadAPK/").length);
        // Back asks for confirmation first; yes on the exit dialog is what ends sharing.
        share.onBackPressed();
        StartActivityTest.idle(10);
        ((android.support.v4.app.DialogFragment) share.getSupportFragmentManager().findFragmentByTag("ExitConfirmDialogFragment"))
                .getDialog().findViewById(R.id.yesButton).performClick();
        // Same wait as after close: a short real sleep, then 5.1 s of idling for the delayed stop.
        Thread.sleep(200);
        StartActivityTest.idle(5100);
        assertTrue(share.isFinishing());
        try {
            get("http://127.0.0.1:" + AppSharing.port + "/downloadAPK/");
            fail("still serving");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void busyPortReportsFailureAndCloses() throws Exception {
        // Holding the port stops the share server from binding it; the socket is released when the
        // block ends.
        try (java.net.ServerSocket taken = new java.net.ServerSocket(AppSharing.port)) {
            JioSnwAppShareActivity share = open();
            StartActivityTest.idle(10);
            android.support.v4.app.DialogFragment failure = (android.support.v4.app.DialogFragment)
                    share.getSupportFragmentManager().findFragmentByTag("HotspotShareFailureDialog");
            // The failure dialog's action button must finish the screen.
            failure.getDialog().findViewById(R.id.actionButton).performClick();
            StartActivityTest.idle(10);
            assertTrue(share.isFinishing());
        }
    }
}
