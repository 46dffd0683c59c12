package com.zenlerio.jio.switchapp.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.ProgressListener;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.DataClassInfo;
import com.zenlerio.jio.switchapp.utils.TransferLogService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the transfer screens: the peer at the engine boundary (what the app sends is
 * recorded, what the peer sends enters through the engine's own didReceive* methods), the
 * transfer log service bound for real, Wi-Fi, the default SMS app, the call log and SMS store.
 */
class TransferHost {

    /** The engine with its transports replaced by a record of what the app sends to the peer. */
    static class PeerEngine extends JioReplicationEngine {
        final List<String> sent = new CopyOnWriteArrayList<>();
        final List<JioTransferObject> objects = new CopyOnWriteArrayList<>();

        @Override public boolean hasConnectedDevices() { return false; }
        @Override public boolean sendTransfer(JioTransferObject o) { objects.add(o); sent.add("object " + o.getDataType()); return true; }
        @Override public boolean sendJsonMessage(JSONObject json) { sent.add("json"); return true; }
        @Override public void clearPendingTransfer(String peerId) { sent.add("definitions"); }
        @Override public void setTransferState(int screen) { sent.add("screen " + screen); }
        @Override public void cancelDeviceTransfer(String setup) { sent.add("begin " + setup); }
        @Override public void sendTransferCancel() { sent.add("cancel"); }
        @Override public void sendTransferComplete() { sent.add("complete"); }
        @Override public void pauseTransfer() { sent.add("cancel files"); }
        @Override public void createFileTransferManager() { }
        @Override public void sendFilePaths(ArrayList<String> paths) { sent.add("files " + paths.size()); }

        String begin() {
            for (String s : sent) if (s.startsWith("begin ")) return s.substring(6);
            return null;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final PeerEngine peer = new PeerEngine();

    /** Binds the client to the peer engine and the log service, as the earlier screens leave them. */
    TransferHost() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        JioBaseActivity.pleaseWaitShowing = false;
        // paired over Wi-Fi: StartPeerActivity clears it, only the hotspot screen sets it (an earlier test may have left it set)
        JioBaseActivity.hotspotSupported = false;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, JioReplicationEngine.class),
                new ComponentName(app, JioReplicationEngine.class), peer.onBind(null));
        TransferLogService logService = Robolectric.buildService(TransferLogService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, TransferLogService.class),
                new ComponentName(app, TransferLogService.class), logService.onBind(null));
        JioReplicationClient client = JioReplicationClient.getInstance();
        // messages a finished screen left to the client are replayed to no one
        ProgressListener none = (ProgressListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ProgressListener.class}, (proxy, method, args) -> null);
        for (int i = 0; i < 4; i++) client.setClientListener(none);
        client.unsetClientListener(none);
        client.start();
        wifi(true);
        idle();
    }

    /** The device's Wi-Fi link; a change is announced as the system does. */
    void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Lets worker threads and posted work run until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Waits for the screen to start its next activity and returns that intent. */
    static Intent next(Activity a) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The intent the pairing screen starts a list screen with. */
    Intent pairedIntent(Class<?> screen, int transferType, int peerType) {
        return new Intent(app, screen)
                .putExtra("com.zenlerio.jio.jioswitch.target_device_id", "peer-1")
                .putExtra("com.zenlerio.jio.jioswitch.transfer_type", transferType)
                .putExtra("com.zenlerio.jio.jioswitch.peer_type", peerType);
    }

    static void click(Activity a, int id) {
        idle();
        a.findViewById(id).performClick();
        idle();
    }

    /** Clicks a button of the dialog shown under the tag. */
    static void click(FragmentActivity a, String tag, int id) {
        idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + " not shown", dialog != null && dialog.getDialog().isShowing());
        dialog.getDialog().findViewById(id).performClick();
        idle();
    }

    /** Sets the tick of a data class's row in a list screen, as the user does (scrolling to it). */
    static View tick(FragmentActivity a, int type, boolean on) {
        idle();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        for (int pos = 0; pos < list.getCount(); pos++) {
            if (((DataClassInfo) list.getItemAtPosition(pos)).getType() == type) {
                list.setSelection(pos);
                idle();
                // the row's tick box carries the row position as its id; it is enabled once the
                // screen's counting thread has found the class's items
                final int at = pos;
                waitFor(() -> list.getChildAt(at - list.getFirstVisiblePosition()).findViewById(at).isEnabled());
                View row = list.getChildAt(pos - list.getFirstVisiblePosition());
                CheckBox box = (CheckBox) row.findViewById(pos);
                if (box.isChecked() != on) box.performClick();
                idle();
                return row;
            }
        }
        throw new AssertionError("no row for class " + type);
    }

    /** The class definitions a peer answers with (all supported and permitted). */
    static JSONObject definitions(boolean light, int... types) throws Exception {
        JSONArray classes = new JSONArray();
        for (int t : types) {
            classes.put(new JSONObject().put("class.data.type", String.valueOf(t)).put("class.data.label", "c" + t)
                    .put("class.data.supported", "true").put("class.data.permitted", "true"));
        }
        return new JSONObject()
                .put(light ? "class.definition.key.local.light" : "class.definition.key.local.heavy", classes)
                .put("class.definition.key.device.information",
                        new JSONObject().put("device", "Peer Phone").put("os", "ANDROID").put("os.version", "14"));
    }

    /** The peer answers the class definitions; waits until the list screen names the peer. */
    void answer(FragmentActivity list, boolean light, int... types) throws Exception {
        peer.processJsonRequest(definitions(light, types));
        waitFor(() -> {
            Fragment shown = list.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return shown != null && shown.isResumed()
                    && "Peer Phone".equals(shown.getArguments().getString("com.zenlerio.jio.jioswitch.target_group_name"));
        });
    }

    /** A sender's prepare-to-receive message: one class with count items and bytes. */
    static String prepare(int transferType, int type, int count, long bytes, int... skipped) throws Exception {
        JSONArray skip = new JSONArray();
        for (int t : skipped) skip.put(new JSONObject().put("class.data.type", t).put("class.data.label", "c" + t));
        return new JSONObject().put("data.type", 101).put("data.count", count).put("data.bytes", bytes)
                .put("progress.setup.key.transfer.type", transferType)
                .put("progress.setup.key.list", new JSONArray().put(new JSONObject().put("class.data.type", type)
                        .put("class.data.label", "c" + type).put("data.count", count).put("data.bytes", bytes)))
                .put("progress.setup.key.skipped.list", skip).toString();
    }

    /** An installed app whose package file the heavy sender can send. */
    File installApp(String packageName, int size) throws Exception {
        File apk = File.createTempFile(packageName, ".apk");
        Files.write(apk.toPath(), new byte[size]);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = packageName;
        pkg.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(pkg);
        return apk;
    }

    void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** The device's content providers (call log, SMS): rows in memory per uri, "col=? AND col=?" selections. */
    public static class DeviceProvider extends ContentProvider {
        static final Map<String, List<ContentValues>> tables = new ConcurrentHashMap<>();

        static List<ContentValues> rows(String uri) {
            return tables.computeIfAbsent(uri, k -> new CopyOnWriteArrayList<>());
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<ContentValues> found = matching(uri, selection, args);
            Set<String> all = new LinkedHashSet<>();
            all.add("_id");
            for (ContentValues row : found) all.addAll(row.keySet());
            String[] cols = projection == null ? all.toArray(new String[0]) : projection;
            MatrixCursor c = new MatrixCursor(cols);
            for (ContentValues row : found) {
                Object[] values = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) values[i] = row.get(cols[i]);
                c.addRow(values);
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // as on a phone, the SMS store takes writes from the default SMS app only
            if ("sms".equals(uri.getAuthority())
                    && !getContext().getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(getContext()))) {
                return null;
            }
            List<ContentValues> table = rows(uri.toString());
            ContentValues row = new ContentValues(values);
            row.put("_id", table.size() + 1);
            table.add(row);
            return Uri.withAppendedPath(uri, String.valueOf(table.size()));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            List<ContentValues> found = matching(uri, selection, args);
            for (ContentValues row : found) row.putAll(values);
            return found.size();
        }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        private static List<ContentValues> matching(Uri uri, String selection, String[] args) {
            List<ContentValues> found = new ArrayList<>();
            String[] terms = selection == null ? new String[0] : selection.split(" AND ");
            for (ContentValues row : rows(uri.toString())) {
                boolean match = true;
                for (int i = 0; i < terms.length; i++) {
                    match &= String.valueOf(row.get(terms[i].replace("=?", "").trim())).equals(args[i]);
                }
                if (match) found.add(row);
            }
            return found;
        }
    }

    static final String CALLS = "content://call_log/calls";
    static final String INBOX = "content://sms/inbox";

    /** The device's call log and SMS store, the call log holding one call from each number. */
    static void installProviders(String... numbers) {
        DeviceProvider.tables.clear();
        Robolectric.setupContentProvider(DeviceProvider.class, "call_log");
        Robolectric.setupContentProvider(DeviceProvider.class, "sms");
        for (String number : numbers) {
            ContentValues call = new ContentValues();
            call.put("number", number); call.put("date", 1700000000000L); call.put("type", 1);
            call.put("new", 0); call.put("duration", 42L);
            DeviceProvider.rows(CALLS).add(call);
        }
    }
}
