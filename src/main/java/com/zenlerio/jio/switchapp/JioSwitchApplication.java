package com.zenlerio.jio.switchapp;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.utils.ConnectivityReceiver;
import com.zenlerio.jio.switchapp.utils.ContactSaveService;
import com.zenlerio.jio.switchapp.utils.KeywordSearchService;
import com.zenlerio.jio.switchapp.utils.PromotionNotificationMaker;
import com.zenlerio.jio.switchapp.utils.TransferLogService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The application. Everything the rest of the app needs from it is static: the application
 * context, one SharedPreferences file, the settings in res/values (server, box and terms URLs,
 * SSID patterns, feature flags), device identity, the Wi-Fi lock, the idle/active wake lock and
 * the start and stop of the app's services.
 */
public class JioSwitchApplication extends Application {
    private static final Logger logger = Logger.getInstance();
    private static final String TAG = "JioSwitchApplication";
    private static final String PREFS_NAME = "com.zenlerio.jio.jioswitch.preferences";
    private static final String AD_ID_KEY = "com.zenlerio.jio.jioswitch.advertising_id";
    private static final String LAST_KEYWORD_POST_KEY = "com.zenlerio.jio.jioswitch.last_keyword_post_timestamp";

    private static Context appContext;
    private static WifiManager.WifiLock wifiLock;
    private static PowerManager.WakeLock activeLock;
    private static boolean useDefaultSsl;
    private static final Random random = new Random();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        logger.info(TAG, "onCreate");
        // Nothing else starts these two: the promotion's repeating alarm (set once, see
        // PromotionNotificationMaker.scheduleAlarm) and the SMS keyword count.
        new PromotionNotificationMaker(appContext).scheduleAlarm();
        startService(new Intent(appContext, KeywordSearchService.class));
    }

    public static Context getAppContext() {
        return appContext;
    }

    // ------------------------------------------------------------------ preferences

    private static SharedPreferences getPreferences() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringPreference(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static boolean getBooleanPreference(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static int getIntPreference(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static long getLongPreference(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static void setStringPreference(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    public static void setBooleanPreference(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }

    public static void setIntPreference(String key, int value) {
        getPreferences().edit().putInt(key, value).commit();
    }

    public static void setLongPreference(String key, long value) {
        getPreferences().edit().putLong(key, value).commit();
    }

    public static void removePreference(String key) {
        getPreferences().edit().remove(key).commit();
    }

    public static boolean containsPreference(String key) {
        return getPreferences().contains(key);
    }

    /** Time of the last keyword post that the server answered (or of the last failed request). */
    public static void setLastSuccessfulPostTimestamp(long timestamp) {
        setLongPreference(LAST_KEYWORD_POST_KEY, timestamp);
    }

    // ------------------------------------------------------------------ settings (res/values)

    private static String getUrlSetting(int resId) {
        String url = appContext.getString(resId).trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** The app's server, without a trailing '/'. */
    public static String getServerUrl() {
        return getUrlSetting(R.string.server_url);
    }

    /** The in-store box, without a trailing '/'. */
    public static String getBoxUrl() {
        return getUrlSetting(R.string.box_url);
    }

    /** The terms and conditions (EULA) page. */
    public static String getEulaUrl() {
        return appContext.getString(R.string.eula_url);
    }

    public static Pattern getWifiBoxPattern() {
        return Pattern.compile(appContext.getString(R.string.wifi_box_pattern));
    }

    public static Pattern getWifiHotspotPattern() {
        return Pattern.compile(appContext.getString(R.string.wifi_hotspot_pattern));
    }

    public static String getBuildType() {
        return appContext.getString(R.string.build_type);
    }

    public static boolean isLyfDialogRequired() {
        return appContext.getResources().getBoolean(R.bool.lyf_dialog_required);
    }

    public static boolean areAppInstallsEnabled() {
        return appContext.getResources().getBoolean(R.bool.app_installs_enabled);
    }

    public static boolean isTransferLogToBox() {
        return appContext.getResources().getBoolean(R.bool.transfer_log_to_box);
    }

    public static boolean isPromotionNotificationEnabled() {
        return appContext.getResources().getBoolean(R.bool.promotion_notification_enabled);
    }

    /** The promotion repeat interval in ms. */
    public static long getIntervalDay() {
        return appContext.getResources().getInteger(R.integer.promotion_interval_days) * AlarmManager.INTERVAL_DAY;
    }

    /** Is this package launched right after it is installed? */
    public static boolean isAutoActiveApp(String packageName) {
        return Arrays.asList(appContext.getResources().getStringArray(R.array.auto_active_apps)).contains(packageName);
    }

    public static void setUseDefaultSsl(boolean useDefault) {
        useDefaultSsl = useDefault;
    }

    // ------------------------------------------------------------------ device identity

    /** The device's IMEIs; the device uid when the phone gives none (no permission, no radio). */
    public static String[] getDeviceImeis() {
        ArrayList<String> imeis = new ArrayList<String>();
        try {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                if (Build.VERSION.SDK_INT >= 23) {
                    for (int slot = 0; slot < tm.getPhoneCount(); slot++) {
                        String imei = tm.getDeviceId(slot);
                        if (imei != null) {
                            imeis.add(imei);
                        }
                    }
                } else if (tm.getDeviceId() != null) {
                    imeis.add(tm.getDeviceId());
                }
            }
        } catch (RuntimeException e) {
            logger.warn(TAG, "getDeviceImeis: " + e.toString());
        }
        if (imeis.isEmpty()) {
            imeis.add(getDeviceUid());
        }
        return imeis.toArray(new String[imeis.size()]);
    }

    /** The advertising id: a random id made once per install and kept. */
    public static String getGoogleAdId() {
        String adId = getStringPreference(AD_ID_KEY, null);
        if (adId == null) {
            adId = UUID.randomUUID().toString();
            setStringPreference(AD_ID_KEY, adId);
        }
        return adId;
    }

    public static String getDeviceUid() {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static WifiManager getWifiManager() {
        return (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
    }

    public static String getWifiMacAddress() {
        WifiInfo info = getWifiManager().getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    /** The Wi-Fi IPv4 address as a dotted string. */
    public static String getIpAddress() {
        WifiInfo info = getWifiManager().getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        return String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    /** The connected Wi-Fi network's SSID without quotes, or null when there is none. */
    public static String getWifiSsid() {
        WifiInfo info = getWifiManager().getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return null;
        }
        return ssid.replace("\"", "");
    }

    /** "true" when the call log holds any call (the phone is in use), "false" when it is empty. */
    public static String hasRecentCallLog() {
        Cursor cursor = null;
        try {
            cursor = appContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[] {CallLog.Calls._ID}, null, null, null);
            return cursor == null ? null : String.valueOf(cursor.getCount() > 0);
        } catch (RuntimeException e) {
            logger.warn(TAG, "hasRecentCallLog: " + e.toString());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** A new random session id (8 hex digits) for the local device's labels. */
    public static String generateSessionId() {
        return String.format("%08X", random.nextInt());
    }

    /** Folder where received contacts wait to be saved. */
    public static String getContactsFilePath() {
        return appContext.getFilesDir().getAbsolutePath() + "/contacts";
    }

    public static ImageLoader getImageLoader() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(appContext));
        }
        return imageLoader;
    }

    // ------------------------------------------------------------------ Wi-Fi, idle/active

    public static synchronized void acquireWifiLock() {
        if (wifiLock == null) {
            wifiLock = getWifiManager().createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
            wifiLock.setReferenceCounted(false);
        }
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
        logger.debug(TAG, "acquireWifiLock");
    }

    public static synchronized void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        logger.debug(TAG, "releaseWifiLock");
    }

    /** Switches Wi-Fi on before a scan. */
    public static void prepareWifi() {
        WifiManager wifiManager = getWifiManager();
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /** Keeps the CPU running while the app transfers or downloads. */
    public static synchronized void setAppActive() {
        if (activeLock == null) {
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            activeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            activeLock.setReferenceCounted(false);
        }
        if (!activeLock.isHeld()) {
            activeLock.acquire();
        }
        logger.debug(TAG, "setAppActive");
    }

    public static synchronized boolean isAppActive() {
        return activeLock != null && activeLock.isHeld();
    }

    /** Lets the CPU sleep again. */
    public static synchronized void setAppIdle() {
        if (activeLock != null && activeLock.isHeld()) {
            activeLock.release();
        }
        logger.debug(TAG, "setAppIdle");
    }

    // ------------------------------------------------------------------ services

    /**
     * Starts the replication engine with the services to start (bit 1 AllJoyn, bit 2 discovery),
     * secure transport and Wi-Fi monitoring; the engine then binds the replication client.
     */
    public static ComponentName startReplicationService(int servicesToStart, boolean startSecure, boolean startWifiMonitor) {
        Intent intent = new Intent(appContext, JioReplicationEngine.class);
        intent.putExtra("SERVICES_TO_START", servicesToStart);
        intent.putExtra("START_SECURE", startSecure);
        intent.putExtra("START_WIFIMONITOR", startWifiMonitor);
        logger.info(TAG, "startReplicationService(" + servicesToStart + "," + startSecure + "," + startWifiMonitor + ")");
        return appContext.startService(intent);
    }

    /** Unbinds the replication client and stops the replication engine. */
    public static void stopReplicationService() {
        logger.info(TAG, "stopReplicationService");
        JioReplicationClient.getInstance().unbind();
        appContext.stopService(new Intent(appContext, JioReplicationEngine.class));
    }

    public static void stopTransferLogService() {
        appContext.stopService(new Intent(appContext, TransferLogService.class));
    }

    /** Starts saving the received contacts in the background. */
    public static ComponentName startContactSaveService(int requestType) {
        Intent intent = new Intent(appContext, ContactSaveService.class);
        intent.putExtra(ContactSaveService.REQUEST_TYPE, requestType);
        return appContext.startService(intent);
    }

    public static void disableConnectivityReceiver() {
        appContext.getPackageManager().setComponentEnabledSetting(new ComponentName(appContext, ConnectivityReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
