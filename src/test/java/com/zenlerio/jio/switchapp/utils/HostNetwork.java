package com.zenlerio.jio.switchapp.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Test helper: the host device's network as the app sees it (the shadows' state). */
public final class HostNetwork {
    private HostNetwork() {
    }

    /** Connected to the Wi-Fi network ssid (e.g. a box "SNWBOX-1" or an open "HomeNet"). */
    public static void joinWifi(String ssid) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo("\"" + ssid + "\"");
        connectivity().setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        setActive(info);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** Connected to mobile data only (APN "internet"), Wi-Fi not associated. */
    public static void joinMobile() {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo("internet");
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        setActive(info);
    }

    /** Sets the active network and sends the connectivity broadcast a phone sends. */
    private static void setActive(NetworkInfo info) {
        connectivity().setNetworkInfo(info.getType(), info);
        connectivity().setActiveNetworkInfo(info);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The alarm the app set to start the given component (other alarms, e.g. the promotion's, stand beside it). */
    public static ShadowAlarmManager.ScheduledAlarm alarmFor(AlarmManager alarms, Class<?> component) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (component.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}
