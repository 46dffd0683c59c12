package com.zenlerio.jio.jiocore.managers;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.alljoyn.BusHandler;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both phones in one process: the old phone's managers send through the app's replication client
 * to an engine that keeps what goes on the wire; the new phone's managers, registered with the
 * client as the transfer screens register them, get it back through the engine's didReceiveData
 * and createReceiveFile, as the transport hands it over. Fresh providers stand for the new phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TwoPhones.Scanner.class)
public abstract class TwoPhones {
    static final Path STORAGE = temp();
    Application app;
    Wire wire;
    /** What the old phone's screens are told, and what the new phone's screens are told. */
    final Events events = new Events();
    final Events received = new Events();

    /** The engine, its transports replaced by the wire between the phones. */
    public static class Wire extends JioReplicationEngine {
        final List<JSONObject> sent = new CopyOnWriteArrayList<>();
        final List<String> files = new CopyOnWriteArrayList<>();

        @Override public boolean hasConnectedDevices() { return false; }
        @Override public boolean sendTransfer(JioTransferObject o) { return sendJsonMessage(o.getJsonObject()); }
        @Override public void sendFilePaths(ArrayList<String> paths) { files.addAll(paths); }
        @Override public void updateFilePaths(ArrayList<String> paths) { }

        @Override
        public boolean sendJsonMessage(JSONObject json) {
            try {
                sent.add(new JSONObject(json.toString()));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            return true;
        }

        /** The new phone receives everything sent so far, in order. */
        void deliver() throws JSONException {
            for (JSONObject json : sent) didReceiveData(json);
        }

        /** A file arrives: the transport has put it under the transfer folder and reports it. */
        File arrive(String senderPath, byte[] bytes) throws IOException {
            File f = new File(BusHandler.transferDirectory, senderPath);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes);
            return createReceiveFile(senderPath, null, bytes.length, 0);
        }
    }

    /** The listeners the transfer screens give the managers, keeping what they are told. */
    static class Events implements DataManagerListener, TransferProgressListener {
        final List<String> log = new CopyOnWriteArrayList<>();
        @Override public void initItemCount(int type, int count, long bytes) { log.add("count " + type + " " + count + " " + bytes); }
        @Override public void transferClassItemProgress(int type, int count) { log.add("item " + type + " " + count); }
        @Override public void transferCompleteForDataClass(int type, int status) { log.add("done " + type + " " + status); }
        @Override public void transferCompleteForFile(int type, long size) { log.add("file " + type + " " + size); }
        @Override public void transferClassByteProgress(int type, long size) { }
        @Override public void transferInfo(int type, String msg) { }

        /** The first event that starts with prefix, waiting for worker threads. */
        String await(String prefix) {
            waitFor(() -> find(prefix) != null);
            return find(prefix);
        }

        String find(String prefix) {
            for (String s : log) if (s.startsWith(prefix)) return s;
            return null;
        }
    }

    /** The device's media scanner: indexes the file in the media provider and reports its uri. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                String kind = path.endsWith(".mp4") ? "video" : path.endsWith(".mp3") ? "audio" : "images";
                ContentValues v = new ContentValues();
                v.put("_data", path);
                v.put("title", new File(path).getName());
                Uri uri = context.getContentResolver().insert(Uri.parse("content://media/external/" + kind + "/media"), v);
                if (callback != null) callback.onScanCompleted(path, uri);
            }
        }
    }

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        DataManager.context = app;
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR",
                "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_SMS",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "AB12");
        wire = Robolectric.buildService(Wire.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, JioReplicationEngine.class),
                new ComponentName(app, JioReplicationEngine.class), wire.onBind(null));
        JioReplicationClient.getInstance().start();
        idle();
    }

    /**
     * A manager on the new phone, registered with the client, given the total the old phone
     * announced and listened to, as the receiving screens do.
     */
    <T extends DataManager> T receiver(T manager, int total) {
        JioReplicationClient.getInstance().addTransferListener(manager);
        manager.classItemsTotal = total;
        manager.setListener(received);
        return manager;
    }

    /** Counts (startReadThread), then sends (transferItems) as the sending screens do; returns the count. */
    String send(DataManager manager) {
        manager.startReadThread(events);
        String count = events.await("count ");
        manager.setListener(events);
        manager.transferItems();
        return count;
    }

    /**
     * The heavy path on the old phone: count and send as the heavy screen does (the client's current
     * type set), then the new phone confirms each announced file and the end of the batch.
     */
    String sendFiles(MediaDataManager sender) {
        JioReplicationClient.getInstance().addTransferListener(sender);
        JioReplicationClient.getInstance().setCurrentDataType(sender.getDataType());
        String count = send(sender);
        for (String path : wire.files) wire.didReceiveFileInfo(path, new File(path).length());
        wire.didReceiveTransferComplete();
        return count;
    }

    /** A file in the phone's shared storage. */
    static File file(String path, String content) throws IOException {
        return file(STORAGE.toFile(), path, content);
    }

    static File file(File folder, String path, String content) throws IOException {
        File f = new File(folder, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    /**
     * A media folder (DCIM, Music...) a manager class keeps in a static, taken from the storage of
     * the test that first loaded the class: one JVM runs all test classes, each with its own
     * storage, and loads the app's classes once, as a phone does for its process. Files of that
     * kind are sent from and received into this folder, not STORAGE.
     */
    static File appFolder(Class<? extends MediaDataManager> manager, String field) {
        try {
            Field f = manager.getDeclaredField(field);
            f.setAccessible(true);
            return (File) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return v;
    }

    /** The rows at uri, as "a|b;c|d" for the given columns, in id order. */
    String rows(Uri uri, String selection, String... columns) {
        StringBuilder b = new StringBuilder();
        try (Cursor c = app.getContentResolver().query(uri, columns, selection, null, "_id")) {
            while (c.moveToNext()) {
                for (int i = 0; i < columns.length; i++) b.append(i == 0 ? "" : "|").append(c.getString(i));
                b.append(c.isLast() ? "" : ";");
            }
        }
        return b.toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertTrue("not reached", condition.getAsBoolean());
    }

    private static Path temp() {
        try {
            return Files.createTempDirectory("phone-storage");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
