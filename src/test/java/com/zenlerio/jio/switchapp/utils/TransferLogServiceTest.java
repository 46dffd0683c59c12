/*
 * Tests TransferLogService under Robolectric against two local StandInServer instances bound at
 * the app's server and box URLs. logTransfer fills a log, which ends up in transfer.json;
 * startCommand or sendLogs then posts it. The assertions check which host got the POST, the fields
 * of the body, the answer given to the listener, and whether transfer.json is removed or kept. The
 * listener, the responses queue and the two server fields are shared by all three tests and reset
 * in setUp and tearDown.
 */
package com.zenlerio.jio.switchapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** The transfer log: posted to the box on the box's Wi-Fi, to the server elsewhere; kept in transfer.json when unsent. */
@RunWith(RobolectricTestRunner.class)
public class TransferLogServiceTest {
    /**
     * The box resolves this path to transferlogs.json, so a transferlogs.json.headers file beside
     * it sets this route's status, as the third test does.
     */
    private static final String BOX_LOGS = "/snw/users/1/transferlogs";
    private StandInServer server;
    private StandInServer box;
    /**
     * Callbacks come in on other threads and the tests poll this queue with a timeout; a null
     * answer is queued as "null" because ArrayBlockingQueue rejects null elements.
     */
    private final BlockingQueue<Object> responses = new ArrayBlockingQueue<>(4);
    private final ResponseCallback listener = r -> responses.add(r == null ? "null" : r);

    @Before
    public void setUp() throws Exception {
        // start waits up to 120 s for the port if another test JVM still holds it.
        server = StandInServer.start(JioSwitchApplication.getServerUrl(), StandInServer.dataDir("server"));
        box = StandInServer.start(JioSwitchApplication.getBoxUrl(), StandInServer.dataDir("box"));
    }

    @After
    public void tearDown() {
        // Both are stopped so the next test can bind the same ports; the third test reassigns box,
        // so the one stopped here is always the latest.
        server.stop();
        box.stop();
    }

    private static JioPeerDevice device(String model) {
        // The uuid comes from the model, so device("Old") has uuid "uuid-Old".
        return new JioPeerDevice(Build.MANUFACTURER, model, "uuid-" + model);
    }

    private static File queueFile() {
        return new File(JioSwitchApplication.getAppContext().getFilesDir(), "transfer.json");
    }

    /**
     * Polls up to 100 times at 20 ms, about 2 s, for the file to reach the wanted state, then
     * asserts either way.
     */
    private static void awaitFile(boolean exists) throws InterruptedException {
        for (int i = 0; i < 100 && queueFile().exists() != exists; i++) {
            Thread.sleep(20);
        }
        assertEquals("transfer.json exists", exists, queueFile().exists());
    }

    /** The transfer screens' calls: start, counts, devices, finished; then the report screen sends. */
    private static void logTransfer(TransferLogService service) {
        service.startLogging();
        // The second count comes back as destContactCnt, 5 in the posted log.
        service.addCounts(3, 5);
        service.addInstalledApp(101, "Notes", 11);
        service.addInstalledApp(102, "Maps", 12);
        service.addDevice(device("Old"), "src", "sourceDevice");
        service.addDevice(device("New"), "dest", "destinationDevice");
        service.stopLogging(true);
    }

    @Test
    public void finishedLogIsPostedToTheBox() throws Exception {
        HostNetwork.joinWifi("SNWBOX-1");
        ServiceController<TransferLogService> controller = Robolectric.buildService(TransferLogService.class).create();
        TransferLogService service = controller.get();
        service.addListener(listener);
        logTransfer(service);
        awaitFile(true);

        // Flags 0 and startId 1; the start command is what sends the log queued in transfer.json.
        controller.startCommand(0, 1);

        StandInServer.Request post = box.await("POST", BOX_LOGS, 5000);
        assertNotNull("box got the log", post);
        JSONObject log = new JSONObject(post.body);
        assertEquals(5, log.getJSONObject("dataTransferDetails").getInt("destContactCnt"));
        assertTrue(log.getJSONObject("destinationDevice").getString("destModelName").endsWith("New"));
        assertTrue("the box keeps the app data", log.has("appsInstalled"));
        assertEquals("Notes", log.getJSONArray("appsInstalled").getJSONObject(0).getString("name"));
        assertEquals("Maps", log.getJSONArray("appsInstalled").getJSONObject(1).getString("name"));
        NetworkResponse answer = (NetworkResponse) responses.poll(5, TimeUnit.SECONDS);
        assertTrue(answer.isSuccess());
        awaitFile(false);
        // The log went only to the box, with nothing sent to the server.
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void offTheBoxTheServerGetsTheLogWithoutAppData() throws Exception {
        ServiceController<TransferLogService> controller = Robolectric.buildService(TransferLogService.class).create();
        TransferLogService service = controller.get();
        // Mobile data rather than the box's Wi-Fi, so the log goes to the server route.
        HostNetwork.joinMobile();
        logTransfer(service);

        service.sendLogs(true);

        StandInServer.Request post = server.await("POST", "/snw/mob/reports/transfer", 5000);
        assertNotNull("server got the log", post);
        JSONObject log = new JSONObject(post.body);
        // The server route gets the log without appsInstalled, unlike the box.
        assertFalse(log.has("appsInstalled"));
        assertEquals(5, log.getJSONObject("dataTransferDetails").getInt("destContactCnt"));
        awaitFile(false);
        assertTrue(box.received().isEmpty());
    }

    @Test
    public void unsentStartLogStaysInTransferJsonAndGoesOutOnTheNextStart() throws Exception {
        box.stop();
        // The repo's data dir is copied so the 503 headers file never touches it.
        File failing = StandInServer.copyOf(StandInServer.dataDir("box"));
        Files.write(new File(failing, "snw/users/1/transferlogs.json.headers").toPath(), "Status: 503\n".getBytes());
        box = StandInServer.start(JioSwitchApplication.getBoxUrl(), failing);
        HostNetwork.joinWifi("SNWBOX-1");
        ServiceController<TransferLogService> first = Robolectric.buildService(TransferLogService.class).create();
        first.startCommand(0, 1);

        assertTrue(first.get().sendTransferInitiatedLog(device("Old"), listener));

        NetworkResponse answer = (NetworkResponse) responses.poll(5, TimeUnit.SECONDS);
        // The box's 503 reaches the listener as the status code; the box has recorded three
        // requests by then.
        assertEquals(503, answer.getStatusCode());
        assertEquals(3, box.received().size());
        // the post task stops the service last, once it has started writing the queue again
        for (int i = 0; i < 100 && !shadowOf(first.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        awaitFile(true);
        // The first service is destroyed before a new one is built, so only the saved file carries
        // the log over.
        first.destroy();

        box.stop();
        // Restarted on the unmodified data, the box no longer answers this route with 503.
        box = StandInServer.start(JioSwitchApplication.getBoxUrl(), StandInServer.dataDir("box"));
        ServiceController<TransferLogService> next = Robolectric.buildService(TransferLogService.class).create();
        // A fresh service with startId 2 reads the transfer.json left by the first one.
        next.startCommand(0, 2);

        StandInServer.Request post = box.await("POST", BOX_LOGS, 5000);
        assertNotNull("the saved log is sent again", post);
        // The body is the saved start log from sendTransferInitiatedLog, not a new one.
        assertTrue(post.body.contains("Transfer initiated"));
        awaitFile(false);
    }
}
