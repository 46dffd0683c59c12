package com.zenlerio.jio.switchapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zenlerio.jio.switchapp.JioSwitchApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

/** After a reboot: the install reminder's alarm is set again and waiting received contacts are saved. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootSetsTheReminderAgainAndResumesSavingContacts() {
        Context context = RuntimeEnvironment.getApplication();
        long reminder = System.currentTimeMillis() + 3 * 3600 * 1000L;
        // before the reboot: the monitor's reminder chain (it enables the receiver and keeps the time) and unsaved contacts
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        JioSwitchApplication.setLongPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_TIME", reminder);
        new File(JioSwitchApplication.getContactsFilePath(), "contacts_1").mkdirs();

        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // drop the keyword count the app starts on start-up
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = HostNetwork.alarmFor((AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
                AppMonitorService.class);
        assertEquals(reminder, alarm.triggerAtTime);
        Intent reminderStart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AppMonitorService.class.getName(), reminderStart.getComponent().getClassName());
        assertEquals("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION", reminderStart.getAction());
        Intent saving = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ContactSaveService.class.getName(), saving.getComponent().getClassName());
        assertEquals(2, saving.getIntExtra(ContactSaveService.REQUEST_TYPE, 0));
        assertTrue(new File(JioSwitchApplication.getContactsFilePath()).isDirectory());
    }
}
