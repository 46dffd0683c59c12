/*
 * Shows a repeating promotion notification, capped at ten shows. scheduleAlarm sets a repeating
 * RTC alarm that broadcasts SHOW_PROMOTION_NOTIFICATION to DaysIntervalAlarmReceiver.
 * shouldShowPromotion decides from preferences whether a show is due. showPromotion raises the
 * show count, stamps the time, builds the intent and the notification, and posts it. Show count,
 * last show time and the viewed flag live in application preferences, so they outlast any
 * instance; after ten shows stopPromotion cancels the alarm and marks the promotion viewed.
 */
package com.zenlerio.jio.switchapp.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.JioDrivePromotionActivity;
import com.zenlerio.jio.switchapp.ui.StartActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PromotionNotificationMaker {

    private static final Logger LOG = Logger.getInstance();
    /**
     * Created lazily and shared; the Context from the first getInstance call is kept for all later
     * calls.
     */
    private static PromotionNotificationMaker instance;
    private Context context;
    /**
     * createPromotionIntent fills title and text and createPromotionNotification reads them, so
     * the intent must be created first.
     */
    private String title;
    private String text;

    public PromotionNotificationMaker(Context context) {
        this.context = context;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static PromotionNotificationMaker getInstance(Context context) {
        if (instance == null) {
            instance = new PromotionNotificationMaker(context);
        }

        return instance;
    }

    /**
     * Count and time are stored before posting, so a show counts toward the limit of ten even if
     * posting fails.
     */
    public void showPromotion(int promotioncode) {
        incrementShowCount();
        setLastShowTime(System.currentTimeMillis());
        Intent intent = createPromotionIntent(promotioncode);
        buildBackStack(intent);
        Notification notification = createPromotionNotification(intent);
        postNotification(notification);

        //now don't show again
        if (getShowCount() >= 10) {
            // E.g. the tenth call raises the count to 10, posts, then cancels the alarm and sets
            // the viewed flag.
            stopPromotion();
        }

    }

    /**
     * Only code 1 is handled, opening JioDrivePromotionActivity with its strings; any other code
     * returns null and leaves title and text unchanged.
     */
    public Intent createPromotionIntent(int promotionCode) {
        Intent intent = null;
        LOG.info("PromotionNotificationMaker", "createPromotionIntent with promotion code : " + promotionCode);
        switch (promotionCode) {
            case 1:
                intent = new Intent(context, JioDrivePromotionActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a running instance of the activity instead of
                // stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                String jioDriveTitle = context.getResources().getString(R.string.jiodrive_promotion_notification_title);
                String jioDriveText = context.getResources().getString(R.string.jiodrive_promotion_notification_text);
                setText(jioDriveTitle);
                setTitle(jioDriveText);
                break;
        }

        return intent;
    }

    public Notification createPromotionNotification(Intent intent) {
        LOG.warn("PromotionNotificationMaker", "createPromotionNotification");
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        java.text.DateFormat timeFormat = SimpleDateFormat.getTimeInstance(
                SimpleDateFormat.SHORT);
        Date now = Calendar.getInstance().getTime();
        String timeString = timeFormat.format(now);
        // A custom layout carries the icon, the current time in the short locale format, and the
        // two strings.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notification);
        rv.setImageViewResource(R.id.notificationIcon, R.drawable.ic_launcher);
        rv.setTextViewText(R.id.notificationTime, timeString);
        rv.setTextViewText(R.id.notificationTitle, getText());
        rv.setTextViewText(R.id.notificationSubTitle, getTitle());
        // setDefaults(-1) turns on all default sound, vibration and lights, and auto-cancel
        // removes the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notification_icon)
                .setContent(rv)
                .setGroup("switchNwalk")
                .setAutoCancel(true)
                .setOngoing(false)
                .setDefaults(-1)
                .setContentIntent(pendingIntent);

        Notification notification = builder.build();
        return notification;
    }

    private void postNotification(Notification notification) {
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        LOG.info("PromotionNotificationMaker", "NOTIFICATION postNotification() notifyMgr=" + notifyMgr);
        if (notifyMgr != null) {
            // Because the id is always 4, each new post replaces the previous promotion
            // notification instead of adding another.
            notifyMgr.notify(4, notification);
        }
    }

    private void buildBackStack(Intent destination) {
        // We need to fill in the full "back stack" of activities for this intent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(StartActivity.class);
        stackBuilder.addNextIntent(destination);
    }

    private void markPromotionViewed() {
        JioSwitchApplication.setBooleanPreference(
            "com.zenlerio.jio.jioswitch.PROMOTION_NOTIFICATION_VIEWED", true);
    }

    private boolean isPromotionViewed() {
        return JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.PROMOTION_NOTIFICATION_VIEWED", false);
    }

    private void incrementShowCount() {
        int showCount = JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.SHOW_PROMOTION_NOTIFICATION_COUNT", 0);
        showCount += 1;
        JioSwitchApplication.setIntPreference("com.zenlerio.jio.jioswitch.SHOW_PROMOTION_NOTIFICATION_COUNT", showCount);
    }

    private int getShowCount() {
        return JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.SHOW_PROMOTION_NOTIFICATION_COUNT", 0);
    }

    private void setLastShowTime(long showTime) {
        JioSwitchApplication.setLongPreference("com.zenlerio.jio.jioswitch.SHOW_PROMOTION_NOTIFICATION_TIME", showTime);
    }

    private long getLastShowTime() {
        return JioSwitchApplication.getLongPreference("com.zenlerio.jio.jioswitch.SHOW_PROMOTION_NOTIFICATION_TIME", 0L);
    }

    /**
     * FLAG_NO_CREATE only looks up an existing matching PendingIntent, so an alarm already
     * scheduled is not set twice. The first alarm fires at once and then repeats every
     * getIntervalDay milliseconds.
     */
    public void scheduleAlarm() {
        Intent intent = new Intent(context, DaysIntervalAlarmReceiver.class);
        intent.setAction("com.zenlerio.jio.jioswitch.SHOW_PROMOTION_NOTIFICATION");
        boolean alarmUp = (PendingIntent.getBroadcast(context, 0,
            intent, PendingIntent.FLAG_NO_CREATE) != null);
        if (!alarmUp) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), JioSwitchApplication.getIntervalDay(), pendingIntent);
            LOG.info("PromotionNotificationMaker", "setAlarmForPromotionNotification: set alarm for promotion notification post");
        }
    }

    public void cancelAlarm() {
        Intent intent = new Intent(context, DaysIntervalAlarmReceiver.class);
        intent.setAction("com.zenlerio.jio.jioswitch.SHOW_PROMOTION_NOTIFICATION");

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Looks up the same intent and request code as scheduleAlarm; if none exists, there is
        // nothing to cancel.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            am.cancel(pendingIntent);
        }
        LOG.info("PromotionNotificationMaker", "cancelAlarmForPromotionNotification: cancel alarm for promotion notification post");

    }

    public void stopPromotion() {
        cancelAlarm();
        markPromotionViewed();
    }

    /**
     * True only when promotion is enabled and not yet viewed, there have been fewer than ten
     * shows, and it was either never shown or shown at least one interval ago. E.g. with an
     * interval of 86400000 and the last show 100000 ms ago, diff is below the interval, so the
     * result is false.
     */
    public boolean shouldShowPromotion() {
        int showCount = getShowCount();
        long lastShowTime = getLastShowTime();
        long timeInMillis = System.currentTimeMillis();
        long diff = timeInMillis - lastShowTime;
        long timeInterval = JioSwitchApplication.getIntervalDay();
        boolean promotionNotificationEnabled = JioSwitchApplication.isPromotionNotificationEnabled();
        boolean promotionViewed = isPromotionViewed();
        return promotionNotificationEnabled && !promotionViewed && showCount < 10
            && (lastShowTime == 0 || diff >= timeInterval);

    }
}
