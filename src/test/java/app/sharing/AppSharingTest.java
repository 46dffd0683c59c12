package app.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing the app from this phone over HTTP, as JioSnwAppShareActivity starts and stops it. */
@RunWith(RobolectricTestRunner.class)
public class AppSharingTest {
    private final List<String> events = new ArrayList<>();
    private Application app;
    private AppSharing sharing;
    private byte[] apk;
    private int port;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The installed APK: big enough that its body cannot sit whole in the socket buffers.
        apk = new byte[24 << 20];
        new Random(7).nextBytes(apk);
        File apkFile = new File(app.getCacheDir(), "base.apk");
        Files.write(apkFile.toPath(), apk);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.publicSourceDir = apkFile.getPath();
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        sharing = AppSharing.getInstance();
        sharing.setAppName("Switch.apk");
        sharing.setStatusListener(new SharingStatusListener() {
            public void onServerUrl(String url) { events.add("url " + url); }
            public void onSharingInterrupted() { events.add("interrupted"); }
            public void onSharingProgress() { }
            public void onSharingCancelled() { events.add("cancelled"); }
        });
        sharing.start("SHARESNW - 1", "12345678", port, app);
    }

    @After
    public void tearDown() {
        sharing.stopAppSharingHotSpot();
        idle(6);
    }

    @Test
    public void servesIndexPageAndApk() throws Exception {
        HttpURLConnection index = open("/");
        assertEquals(200, index.getResponseCode());
        assertEquals("text/html", index.getContentType());
        String page = new String(readAll(index.getInputStream()), "UTF-8");
        assertArrayEquals(readAll(app.getAssets().open("index.html")), page.getBytes("UTF-8"));

        // the other phone follows the page's link
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(link.find());
        HttpURLConnection download = open(link.group(1));
        assertEquals(200, download.getResponseCode());
        assertEquals("application/vnd.android.package-archive", download.getContentType());
        assertEquals(String.valueOf(apk.length), download.getHeaderField("Content-Length"));
        assertEquals("attachment; filename=\"Switch.apk\"", download.getHeaderField("Content-Disposition"));
        assertTrue(download.getHeaderField("ETag").matches("[0-9a-f]{1,8}"));
        assertArrayEquals(apk, readAll(download.getInputStream()));
    }

    @Test
    public void otherPathsGetTheErrorPage() throws Exception {
        HttpURLConnection other = open("/anything");
        assertEquals(200, other.getResponseCode());
        assertTrue(new String(readAll(other.getInputStream()), "UTF-8").contains("<div>Err</div>"));
    }

    @Test
    public void hotspotResultReportsTheServerUrl() throws Exception {
        sharing.startAppSharingHotSpot();
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        // No hotspot here; the app still names the URL the other phone would open.
        assertTrue(events.toString(), events.get(0).matches("url http://[0-9.]+:" + port + "/"));
    }

    @Test
    public void stopWaitsForTheRunningDownload() throws Exception {
        sharing.startAppSharingHotSpot();
        HttpURLConnection download = open("/downloadAPK/");
        InputStream body = download.getInputStream();
        byte[] head = new byte[1024];
        int got = body.read(head);
        assertTrue(got > 0);

        sharing.stopAppSharingHotSpot();
        assertTrue("server went down during the download", isListening());
        assertFalse(events.contains("cancelled"));

        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(head, 0, got);
        rest.write(readAll(body));
        assertArrayEquals(apk, rest.toByteArray());

        // The deferred stop runs 5 s after the last body went out.
        for (int i = 0; i < 100 && isListening(); i++) {
            idle(1);
            Thread.sleep(20);
        }
        assertFalse("server still up after the download", isListening());
        idle(0);
        assertTrue(events.toString(), events.contains("cancelled"));
    }

    @Test
    public void restartReplacesTheServerOnTheSamePort() throws Exception {
        sharing.start("SHARESNW - 2", "12345678", port, app);
        assertEquals(200, open("/").getResponseCode());
    }

    private HttpURLConnection open(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setReadTimeout(10000);
        return c;
    }

    private boolean isListening() {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
