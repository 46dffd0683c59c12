package com.zenlerio.jio.switchapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.ui.JioDrivePromotionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The promotion alarm shows the promotion (notification 4, opening the promotion screen) at most once an interval and 10 times. */
@RunWith(RobolectricTestRunner.class)
public class PromotionNotificationMakerTest {
    private static final String SHOWN_AT = "com.zenlerio.jio.jioswitch.SHOW_PROMOTION_NOTIFICATION_TIME";
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void freshProcess() throws Exception {
        Field instance = PromotionNotificationMaker.class.getDeclaredField("instance"); // one per process; a test is a new process
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The repeating alarm the app set on start-up fires; returns the promotion notification it posted, or null. */
    private Notification alarm() throws Exception {
        notifications.cancelAll();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).getNotification(4);
    }

    private static void aDayPasses() {
        JioSwitchApplication.setLongPreference(SHOWN_AT, JioSwitchApplication.getLongPreference(SHOWN_AT, 0) - JioSwitchApplication.getIntervalDay());
    }

    @Test
    public void shownOncePerIntervalAndTenTimesAtMost() throws Exception {
        Notification first = alarm();
        assertNotNull(first);
        assertEquals(JioDrivePromotionActivity.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull("not again within the interval", alarm());
        for (int shows = 2; shows <= 10; shows++) {
            aDayPasses();
            assertNotNull("show " + shows, alarm());
        }
        assertNull("the alarm is cancelled after the 10th", shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }
}
