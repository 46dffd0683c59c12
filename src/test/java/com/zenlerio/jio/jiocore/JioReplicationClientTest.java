/*
 * Checks what JioReplicationClient passes from a bound JioReplicationEngine to its progress and
 * transfer listeners. Each test builds its own client, and bindEngine brings the engine up through
 * the app's start path and binds the client to it. The tests then call the engine's didReceive
 * callbacks directly, as if messages had come from a peer. Every listener appends a short string
 * to the shared heard list, so each assertion checks both which notifications arrived and their
 * order.
 */
package com.zenlerio.jio.jiocore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zenlerio.jio.jiocore.objects.JioCallLogObject;
import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What the replication client passes on from the engine to the screens listening to it. */
@RunWith(RobolectricTestRunner.class)
public class JioReplicationClientTest {
    /**
     * Entries look like "name event", added by the listeners built in listener and transfer; JUnit
     * creates a new test instance per test, so each test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void unboundClientDropsCallsAndKeepsTheDeviceToConnect() {
        // With start() never called, no engine is bound: sending fails, discovered devices are
        // null rather than an empty list, and nothing is connected or transferring.
        JioReplicationClient client = new JioReplicationClient();
        assertFalse(client.sendObject(new JioCallLogObject(new JSONObject())));
        assertNull(client.getDiscoveredDevices());
        assertTrue(client.getConnectedDevices().isEmpty());
        assertFalse(client.isTransferring());
    }

    @Test
    public void messagesBeforeAScreenListensAreReplayedToIt() throws Exception {
        JioReplicationClient client = new JioReplicationClient();
        JioReplicationEngine engine = bindEngine(client);
        assertTrue(client.isEngineBound());

        // Both callbacks fire before any listener is set, so the client must hold them until a
        // listener appears.
        engine.didReceivePrepareToReceive("{\"data.type\":101,\"data.count\":4}");
        engine.didReceiveTransferCancel();
        // The first listener gets only the queued cancel; the queued setup with count 4 goes to
        // the next listener set, so each held message is handed to one listener, not to all of
        // them.
        client.setClientListener(listener("first"));
        assertEquals("[first cancel]", heard.toString());
        client.setClientListener(listener("second"));
        assertEquals("[first cancel, second setup 4]", heard.toString());
        // With a listener in place, later callbacks go straight to the current one and land as the
        // third entry.
        engine.didReceiveTransferComplete();
        assertEquals("second complete", heard.get(2));
    }

    @Test
    public void receivedObjectsGoToTheListenerOfTheirType() throws Exception {
        JioReplicationClient client = new JioReplicationClient();
        JioReplicationEngine engine = bindEngine(client);
        // Each transfer listener reports one type through getChunkIndexes: 9 for calls and 13 for
        // photos, the types the two messages below carry.
        client.addTransferListener(transfer("calls", 9));
        client.addTransferListener(transfer("photos", 13));

        // A message with data.array is split into one startTransfer call per element, each
        // carrying the message's type, which gives the two calls entries for 100 and 101.
        engine.didReceiveData(new JSONObject("{\"data.type\":9,\"data.array\":[{\"number\":\"100\"},{\"number\":\"101\"}]}"));
        // The photo has no number field, so the recorded entry ends in null.
        engine.didReceiveData(new JSONObject("{\"data.type\":13,\"photo.description\":\"x\"}"));
        // a file confirmation goes to the type of the last object received
        engine.didReceiveFileInfo("/sdcard/DCIM/a.jpg", 5);
        assertEquals("[calls 9 100, calls 9 101, photos 13 null, photos file /sdcard/DCIM/a.jpg 5]", heard.toString());
    }

    @Test
    public void boundClientWithNoTransportRefusesToSend() {
        JioReplicationClient client = new JioReplicationClient();
        bindEngine(client);
        // With the engine bound but no transport, both send methods return false.
        assertFalse(client.sendObject(new JioCallLogObject(new JSONObject())));
        assertFalse(client.sendJson(new JSONObject()));
        // replicateFiles returns nothing, so this step only requires that it does not throw.
        client.replicateFiles(new ArrayList<>(List.of("/sdcard/DCIM/a.jpg")));
    }

    /** As the app starts it (no transport here); the client under test binds last, so it is the engine's delegate. */
    private JioReplicationEngine bindEngine(JioReplicationClient client) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices(); // drop the keyword count the app starts on start-up
        // The app's own start call issues the service intent, which Robolectric records instead of
        // running; the next line takes it back.
        JioSwitchApplication.startReplicationService(0, true, false);
        Intent intent = shadowOf(app).getNextStartedService();
        // Registering the engine's onBind result makes any bindService for the engine's component
        // receive this binder.
        ServiceController<JioReplicationEngine> engine = Robolectric.buildService(JioReplicationEngine.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JioReplicationEngine.class),
                engine.get().onBind(intent));
        // Runs onStartCommand with flags 0 and start id 1, so the engine is started as well as
        // created.
        engine.startCommand(0, 1);
        // Binding completes through a callback on the main looper, so idle() must run before the
        // client counts as bound.
        client.start();
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so the tests can drive the engine's didReceive callbacks by hand.
        return engine.get();
    }

    /**
     * Records each progress callback under the given name; setupProgress also records the setup's
     * count.
     */
    private ProgressListener listener(String name) {
        return new ProgressListener() {
            public void onClassDefinitionsExchanged() { heard.add(name + " definitions"); }
            public void onTransferCompleted() { heard.add(name + " complete"); }
            public void onError(int code) { heard.add(name + " error"); }
            public void onShowScreen(int screen) { heard.add(name + " screen"); }
            public void onTransferCancelled() { heard.add(name + " cancel"); }
            public void setupProgress(JioProgressSetupObject setup) { heard.add(name + " setup " + setup.getCount()); }
        };
    }

    /**
     * Records started objects as name, type and number, and started files as path and size; byte
     * counts, chunks and completion are ignored.
     */
    private TransferListener transfer(String name, int type) {
        return new TransferListener() {
            public void onFileStarted(String path, long size) { heard.add(name + " file " + path + " " + size); }
            public void setTransferredBytes(long bytes) { }
            public File writeChunkToFile(String path, byte[] data, long size, int chunk) { return null; }
            public void startTransfer(JioTransferObject o) { heard.add(name + " " + o.getDataType() + " " + o.getString("number")); }
            public void cancelTransfer() { }
            public void onTransferComplete() { }
            public int[] getChunkIndexes() { return new int[] {type}; }
        };
    }
}
