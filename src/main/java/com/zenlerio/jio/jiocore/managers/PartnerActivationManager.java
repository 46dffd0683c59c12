package com.zenlerio.jio.jiocore.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.utils.AppMonitorService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Tracks installed partner apps in offline state 10 (installed, activation pending) until they are
 * activated. Each activation is reported to the listener with the network state of the moment,
 * the app moves to offline state 11, and an alarm is set so the saved activation data is sent to
 * the server later. Once the last tracked app has been activated, the listener is asked to stop.
 */
public class PartnerActivationManager {
    static final Logger logger = Logger.getInstance();

    final Context context;
    PartnerActivationListener listener;
    final HashMap<String, JioAppObject> apps = new HashMap<String, JioAppObject>();
    final HashSet<String> activatedPackages = new HashSet<String>();
    boolean started;
    boolean connected;
    boolean onBoxNetwork;
    boolean onOpenNetwork;

    public PartnerActivationManager(Context context) {
        this.context = context;
    }

    public synchronized void setListener(PartnerActivationListener listener) {
        this.listener = listener;
        reportActivations();
    }

    public synchronized void start() {
        started = true;
        logger.debug("PartnerActivationManager", "start: tracking " + apps.keySet() + ", activated " + activatedPackages);
        reportActivations();
    }

    public synchronized void stop() {
        started = false;
        listener = null;
    }

    public synchronized void updateNetworkState(boolean connected, boolean onBoxNetwork, boolean onOpenNetwork) {
        this.connected = connected;
        this.onBoxNetwork = onBoxNetwork;
        this.onOpenNetwork = onOpenNetwork;
    }

    /**
     * 2 on the box network, 1 on the open network, 0 otherwise.
     */
    public synchronized int getNetworkState() {
        return onBoxNetwork ? 2 : (onOpenNetwork ? 1 : 0);
    }

    public synchronized void addApp(JioAppObject app) {
        if (app.getOfflineState() == 10) {
            apps.put(app.getPackageName(), app);
            reportActivations();
        }
    }

    public synchronized void clearApps() {
        apps.clear();
    }

    public synchronized void recordActivation(String packageName) {
        activatedPackages.add(packageName);
        reportActivations();
    }

    /**
     * True while some tracked app still waits for its activation.
     */
    public synchronized boolean isActive() {
        return !apps.isEmpty();
    }

    /**
     * Sets a one-day alarm that starts AppMonitorService to send the saved activation data, unless
     * there is no saved data or an alarm is already pending.
     */
    public void scheduleOfflineAlarm() {
        if (!hasSavedOfflineData() || JioSwitchApplication.getLongPreference("com.zenlerio.jio.jioswitch.OFFLINE_ACTIVATION_ALARM_TIME  ", 0L) != 0L) {
            return;
        }
        long alarmTime = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
        Intent intent = new Intent(context, AppMonitorService.class)
                .setAction("com.zenlerio.jio.jioswitch.SEND_OFFLINE_ACTIVATION_DATA")
                .putExtra("com.zenlerio.jio.jioswitch.SERVER_SEND_REQUEST_TYPE ", "com.zenlerio.jio.jioswitch.REQUEST_FROM_ALARM ");
        PendingIntent alarmIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC, alarmTime, alarmIntent);
        } else {
            am.set(AlarmManager.RTC, alarmTime, alarmIntent);
        }
        JioSwitchApplication.setLongPreference("com.zenlerio.jio.jioswitch.OFFLINE_ACTIVATION_ALARM_TIME  ", alarmTime);
        logger.debug("PartnerActivationManager", "scheduleOfflineAlarm: alarm set for " + alarmTime);
    }

    public boolean hasSavedOfflineData() {
        return !TextUtils.isEmpty(JioSwitchApplication.getStringPreference("com.zenlerio.jio.jioswitch.SAVE_OFFLINE_ACTIVATION_DATA", null));
    }

    /**
     * Reports the tracked apps that have been activated, once started and with a listener.
     */
    private void reportActivations() {
        if (!started || listener == null) {
            return;
        }
        boolean reported = false;
        for (Iterator<JioAppObject> iterator = apps.values().iterator(); iterator.hasNext();) {
            JioAppObject app = iterator.next();
            String packageName = app.getPackageName();
            if (activatedPackages.remove(packageName)) {
                iterator.remove();
                logger.info("PartnerActivationManager", "activation of " + packageName + " at network state " + getNetworkState());
                listener.onOfflineActivation(app.getAppIdRaw(), String.valueOf(getNetworkState()));
                listener.onOfflineActivationStateChanged(packageName, 11);
                reported = true;
            }
        }
        if (reported) {
            scheduleOfflineAlarm();
            if (apps.isEmpty()) {
                listener.onStopRequested();
            }
        }
    }
}
