/*
 * Runs one side of a two-process transfer. main runs a single named test method through JUnitCore,
 * and the process exit code carries the result back to the parent that launched it. Each side
 * starts the real JioReplicationEngine through JioSwitchApplication and registers this object as
 * every kind of client listener. Each callback becomes an event array with a tag first, is printed
 * and is appended to the shared events list. The scripted steps block in await until an event with
 * the expected tag arrives and then consume it, so each phone moves forward only as the other one
 * answers.
 */
package com.zenlerio.jio.jiocore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.objects.JioPhotoObject;
import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * One phone of JioReplicationEngineTest's pair, run in its own JVM (and network namespace):
 * {@code main("sender")} is the old phone, {@code main("receiver")} the new one. Both drive the
 * app's JioReplicationClient as its screens do and record what the client hands to its listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportPeer implements PeerDeviceListener, DiscoveryListener, ProgressListener, TransferListener {
    /**
     * Picture id the receiver offers and the sender checks it received during pairing.
     */
    static final int PICTURE = 4;
    /**
     * Events are written by listener callbacks on engine threads and read by await on the test
     * thread; every access locks this list, which also serves as the wait/notify monitor.
     */
    private final List<Object[]> events = new ArrayList<>();
    /**
     * Set in startEngine to the app's singleton client.
     */
    private JioReplicationClient client;

    public static void main(String[] args) {
        // args[0] is the name of the test method to run: sender, senderPastRefusedPeer or
        // receiver.
        Result result = new JUnitCore().run(Request.method(TransportPeer.class, args[0]));
        result.getFailures().forEach(f -> System.out.println("PEER FAILED " + f.getTrace()));
        // Exit code 0 only when exactly one test ran and none failed; any failure's trace is
        // printed first so it ends up in the role's output file.
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    /**
     * Both processes generate the same 700,000 bytes from seed 42, so the receiver can compare
     * what it got against its own copy.
     */
    static byte[] fileBytes() {
        byte[] bytes = new byte[700_000];
        new Random(42).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void sender() throws Exception {
        send(false);
    }

    /** As sender, but the user first picks a phone still advertised on the Wi-Fi whose port refuses. */
    @Test
    public void senderPastRefusedPeer() throws Exception {
        send(true);
    }

    private void send(boolean refusedPeerFirst) throws Exception {
        // Both the folder and the file name contain spaces, so the path must survive the transfer
        // as it is.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera Roll/IMG 1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), fileBytes());
        // false is startEngine's wifiMonitor flag, which also gives this phone the ANDROID_ID b0b.
        startEngine(false);
        // 13 is the type of the JioPhotoObject sent below, and the receiver checks for it.
        client.setCurrentDataType(13);

        // the nearby-devices list, then the picture pairing (PictureMatchingActivity's tasks)
        client.lookForNearByDevices();
        // The first added device is the receiver, since it is the only other phone on the link.
        JioPeerDevice receiver = (JioPeerDevice) await("added")[1];
        if (refusedPeerFirst) {
            // the receiver's advertisement under another uuid, naming a port nobody listens on
            byte[] ad = new JSONObject(receiver.toJsonString()).put("uuid", "gone").put("port", 64243)
                    .put("appplicationDomain", "com.switch.N.walk").toString().getBytes(StandardCharsets.UTF_8);
            // The fake advertisement goes to this phone's own discovery port on loopback, so only
            // its own engine sees it.
            try (DatagramSocket udp = new DatagramSocket()) {
                udp.send(new DatagramPacket(ad, ad.length, InetAddress.getLoopbackAddress(), 2048));
            }
            JioPeerDevice gone = receiver;
            // Added events may repeat, so they are consumed until one carries the refused port.
            while (gone.getPort() != 64243) {
                gone = (JioPeerDevice) await("added")[1];
            }
            client.connectWithDevice(gone);
            await("removed"); // the refused connect is reported
        }
        // The real receiver is chosen after the failed attempt; its pairing and transfer must
        // still succeed.
        client.connectWithDevice(receiver);
        // The port tag comes from onPictureMatchingSelection and carries the peer id and the
        // picture the receiver offered.
        Object[] shown = await("port");
        assertEquals(PICTURE, shown[2]);
        // Answers the offered picture using the peer id it came with; the 3 sent next is what the
        // receiver's onShowScreen reports.
        client.cancelFileRequest((String) shown[1], PICTURE);
        client.sendTransferProgress(3);

        // the light transfer screen
        client.sendClassDefinitions((String) shown[1]);
        await("definitions");
        assertEquals(5, JioClassDefinitions.remoteClassDefinitions.length());
        // The manifest announces one item of 700000 bytes, and the receiver sees it as a setup
        // with count 1.
        client.sendTransferBegin("{\"data.type\":101,\"data.count\":1,\"data.bytes\":700000}");
        // The receiver answers each message on a thread of its own, and its answers share one cipher:
        // as the app opens the transfer screen in between, the object waits for the manifest's answer.
        awaitLog("JioDiscoveryService", "didReceiveTransferManifest confirmed");
        // media.filepath links the object to the file that replicateFiles sends next.
        JSONObject info = new JSONObject().put("media.filepath", photo.getPath()).put("photo.description", "beach");
        assertTrue(client.sendObject(new JioPhotoObject(info)));
        client.replicateFiles(new ArrayList<>(Arrays.asList(photo.getPath())));
        // The sender's own onFileStarted confirms the whole file: the same path and 700000 bytes.
        Object[] confirmed = await("fileConfirmed");
        assertEquals(photo.getPath(), confirmed[1]);
        assertEquals(700_000L, confirmed[2]);
        await("transferComplete");
        // The cancel after completion produces the final events the receiver waits for.
        client.sendTransferCancel();
    }

    @Test
    public void receiver() throws Exception {
        // true turns on the Wi-Fi monitor and gives this phone the ANDROID_ID a11ce.
        startEngine(true);
        JioPeerDevice sender = null;
        // Removed events with a null device are skipped until one names the connecting sender.
        while (sender == null) {
            sender = (JioPeerDevice) await("removed")[1];
        }
        // the sender connected: show it our picture
        client.requestFile(sender.getPeerId(), PICTURE);
        // The picked event comes from onConnectionConfirmed and must carry the same picture that
        // was offered.
        assertEquals(PICTURE, await("picked")[2]);
        assertEquals(3, await("screen")[1]);

        await("definitions");
        assertEquals(5, JioClassDefinitions.remoteClassDefinitions.length());
        assertTrue(JioClassDefinitions.remoteDeviceDefinition.has("device"));
        // The manifest's data.count of 1 arrives here as the setup count.
        assertEquals(1, ((JioProgressSetupObject) await("setup")[1]).getCount());
        JioTransferObject photo = (JioTransferObject) await("object")[1];
        assertEquals(13, photo.getDataType());
        assertEquals("beach", ((JioPhotoObject) photo).getDescription());
        // The path from writeChunkToFile is resolved under switchNwalk/transfer in public external
        // storage, and the bytes there must equal fileBytes.
        String path = (String) await("file")[1];
        File received = new File(Environment.getExternalStoragePublicDirectory("switchNwalk/transfer"), path);
        assertArrayEquals(fileBytes(), Files.readAllBytes(received.toPath()));
        // the sender cancels at the end: the client and the transfer listener are told
        await("cancelled");
        await("transferCancelled");
    }

    /** As the app does: JioSwitchApplication starts the engine, which binds the client. */
    private void startEngine(boolean wifiMonitor) {
        // Log output goes to stdout, which the parent test saves per role and shows on failure.
        ShadowLog.stream = System.out;
        Logger.getInstance().setLevel(Logger.LEVEL_DEBUG);
        // Registers external storage stats with 1 << 20 = 1,048,576 blocks as total, free and
        // available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, wifiMonitor ? "a11ce" : "b0b");
        // All listeners are attached to the singleton client before the engine is started and
        // binds it.
        client = JioReplicationClient.getInstance();
        client.setDeviceDiscoveryListener(this);
        client.setPicturePairingListener(this);
        client.setClientListener(this);
        client.addTransferListener(this);

        shadowOf(app).clearStartedServices(); // drop the keyword count the app starts on start-up
        JioSwitchApplication.startReplicationService(2, true, wifiMonitor);
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<JioReplicationEngine> engine = Robolectric.buildService(JioReplicationEngine.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JioReplicationEngine.class),
                engine.get().onBind(intent));
        engine.startCommand(0, 1);
        // Binding completes on the main looper, so it is idled before the bound check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isEngineBound());
    }

    /**
     * Returns the oldest event with the tag and removes it. If there is none, it waits up to 50 ms
     * for a notify and scans again, failing after 60 seconds. Events with other tags stay queued
     * for later calls.
     */
    private Object[] await(String kind) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        synchronized (events) {
            while (System.currentTimeMillis() < end) {
                for (Object[] event : events) {
                    if (event[0].equals(kind)) {
                        // The method returns right after remove, so the loop never continues over
                        // the changed list.
                        events.remove(event);
                        return event;
                    }
                }
                events.wait(50);
            }
        }
        // fail throws, so the return below is never reached.
        fail("no " + kind + " event; got " + events.size() + " others");
        return null;
    }

    /**
     * Polls Robolectric's captured log every 50 ms for an exact message under the tag, for up to
     * 60 seconds.
     */
    private static void awaitLog(String tag, String message) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.equals(message)) {
                    return;
                }
            }
        }
        fail("no log " + message);
    }

    /**
     * Called on engine threads; notifyAll wakes an await blocked in wait.
     */
    private void record(Object... event) {
        System.out.println("PEER EVENT " + Arrays.toString(event));
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
    }

    @Override public void onPeerDeviceAdded(JioPeerDevice device) { record("added", device); }
    @Override public void onPeerDeviceRemoved(JioPeerDevice device) { record("removed", device); }
    /**
     * The pairing tags do not follow the method names: matching start is recorded as address and
     * selection as port.
     */
    @Override public void onPictureMatchingStart(String peerId) { record("address", peerId); }
    @Override public void onPictureMatchingSelection(String peerId, int picture) { record("port", peerId, picture); }
    @Override public void onConnectionConfirmed(String peerId, int picture) { record("picked", peerId, picture); }
    @Override public void onClassDefinitionsExchanged() { record("definitions"); }
    @Override public void onTransferCompleted() { record("transferComplete"); }
    @Override public void onError(int code) { record("error", code); }
    @Override public void onShowScreen(int screen) { record("screen", screen); }
    @Override public void onTransferCancelled() { record("cancelled"); }
    @Override public void setupProgress(JioProgressSetupObject setup) { record("setup", setup); }
    /**
     * Recorded as fileConfirmed; on the sender it confirms the file that was sent.
     */
    @Override public void onFileStarted(String path, long size) { record("fileConfirmed", path, size); }
    @Override public void setTransferredBytes(long bytes) { }
    /**
     * Records the path and size from each call and returns no file.
     */
    @Override public File writeChunkToFile(String path, byte[] chunk, long size, int chunkSize) {
        record("file", path, size);
        return null;
    }
    @Override public void startTransfer(JioTransferObject object) { record("object", object); }
    /**
     * Recorded as transferCancelled, distinct from the progress listener's cancelled.
     */
    @Override public void cancelTransfer() { record("transferCancelled"); }
    @Override public void onTransferComplete() { }
    /**
     * This listener claims only type 13, the photo type.
     */
    @Override public int[] getChunkIndexes() { return new int[] {13}; }
}
