package com.zenlerio.jio.switchapp.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.PeerDeviceListener;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.HotspotNetworkController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the pairing screens: the device's hotspot state, and the peer at the engine
 * boundary (what the app sends the peer is recorded; what the peer sends enters through the
 * engine's own didReceive* methods and the peer listener the app registered).
 */
class PairingHost {
    static final String X = "com.zenlerio.jio.jioswitch.";

    /** The device's hotspot (AP) state, as the Wi-Fi system service reports it (ShadowWifiManager does not). */
    static volatile boolean apEnabled;

    private static final class ApService implements InvocationHandler {
        final Object system;
        ApService(Object system) { this.system = system; }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (m.getName().equals("getWifiApEnabledState")) {
                return apEnabled ? WifiManager.WIFI_AP_STATE_ENABLED : WifiManager.WIFI_AP_STATE_DISABLED;
            }
            return m.invoke(system, args);
        }
    }

    /** Puts the hotspot state behind the WifiManager the app's hotspot controller holds. */
    private static void hotspotState() {
        WifiManager wifi = ReflectionHelpers.getField(HotspotNetworkController.getInstance(), "wifiManager");
        Object service = ReflectionHelpers.getField(wifi, "mService");
        if (!Proxy.isProxyClass(service.getClass()) || !(Proxy.getInvocationHandler(service) instanceof ApService)) {
            Class<?> type = ReflectionHelpers.loadClass(WifiManager.class.getClassLoader(), "android.net.wifi.IWifiManager");
            ReflectionHelpers.setField(wifi, "mService",
                    Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new ApService(service)));
        }
    }

    /** The replication engine with its transports replaced by a record of what the app sends. */
    static class PeerEngine extends JioReplicationEngine {
        final List<String> sent = new CopyOnWriteArrayList<>();
        final ArrayList<JioPeerDevice> discovered = new ArrayList<>();
        volatile PeerDeviceListener listener;

        @Override public boolean hasConnectedDevices() { return false; }
        @Override public void addPeerDeviceListener(PeerDeviceListener l) { if (l != null) listener = l; }
        @Override public void removePeerDeviceListener(PeerDeviceListener l) { if (listener == l) listener = null; }
        @Override public ArrayList<JioPeerDevice> getDiscoveredDevices() { return discovered; }
        @Override public ArrayList<JioPeerDevice> getPeerDevices() { return new ArrayList<>(discovered); }
        @Override public boolean refreshAllJoyn() { sent.add("discover"); return true; }
        @Override public void connectWithDevice(JioPeerDevice d) { sent.add("connect " + d.getUuid()); }
        @Override public void startTransferToDevice(String peerId, int picture) { sent.add("select " + peerId + " " + picture); }
        @Override public void completeConnectionToDevice(String peerId, int picture) { sent.add("confirm " + peerId + " " + picture); }
        @Override public void restartDiscovery() { sent.add("complete pairing"); }
    }

    /** Binds the app's replication client to a peer engine, as a started replication service does. */
    static PeerEngine bindPeer() {
        Application app = RuntimeEnvironment.getApplication();
        PeerEngine peer = new PeerEngine();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, JioReplicationEngine.class),
                new ComponentName(app, JioReplicationEngine.class), peer.onBind(null));
        JioReplicationClient.getInstance().start();
        idle();
        return peer;
    }

    /** Resets what the app keeps in statics between screens of one run. */
    static void reset() {
        apEnabled = false;
        hotspotState();
        JioBaseActivity.hotspotEnabling = false;
        JioBaseActivity.pleaseWaitShowing = false;
        JioReplicationClient.getInstance().unbind();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // drop the keyword count the app starts on start-up
    }

    /** The Wi-Fi managers given scan results in this test. */
    private static final List<WifiManager> scanned = new CopyOnWriteArrayList<>();

    /**
     * Leaves the hotspot off, the client unbound and no scan results for whatever runs next: a rescan
     * thread of the app still waiting then asks for a scan that posts nothing to the main looper.
     */
    static void release() {
        apEnabled = false;
        JioReplicationClient.getInstance().unbind();
        for (WifiManager wifi : scanned) shadowOf(wifi).setScanResults(new ArrayList<>());
        scanned.clear();
    }

    /** A peer phone as discovery reports it (transport jiodiscovery 1). */
    static JioPeerDevice phone(String uuid, String peerId) {
        JioPeerDevice d = new JioPeerDevice("Acme", "X1", uuid);
        d.setPeerId(peerId);
        return d;
    }

    static Intent extras(Class<?> cls, int transferType, int peerType) {
        return new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra(X + "transfer_type", transferType).putExtra(X + "peer_type", peerType);
    }

    /** Wi-Fi access points in range, reported as the device's scan results. */
    static void scan(String... ssids) {
        scanOn((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE), ssids);
    }

    static void scanOn(WifiManager wifi, String... ssids) {
        ArrayList<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            r.BSSID = "02:00:00:00:00:0" + results.size();
            r.level = -50 - results.size();
            r.capabilities = "[WPA2-PSK-CCMP]";
            results.add(r);
        }
        shadowOf(wifi).setScanResults(results);
        scanned.add(wifi);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
    }

    /** The device joins the given Wi-Fi network (connection info and the state broadcast). */
    static void connectWifi(String ssid, int networkId) {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
        idle();
    }

    /** The row of a list showing the given text, clicked. */
    static void pick(ListView list, String label) {
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.networkName);
            if (name != null && label.equals(name.getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets worker threads and posted work run until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The next screen the activity starts. */
    static Intent next(Activity a) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** True once the app has started the named service. */
    static boolean started(String service) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        return i != null && i.getComponent().getClassName().endsWith("." + service);
    }

    static String screen(Intent i) {
        return i.getComponent().getShortClassName().replaceFirst(".*\\.", "");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static DialogFragment dialog(FragmentActivity a, String tag) {
        idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
