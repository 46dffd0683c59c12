package com.zenlerio.jio.switchapp.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.io.File;

/**
 * After a reboot (alarms are lost then): sets the app monitor's notification alarm again for the
 * saved time (at once when that time has passed), and resumes saving received contacts that are
 * still waiting. Declared disabled; enabled while there is such work.
 */
public class BootReceiver extends BroadcastReceiver {

	private static final Logger LOG = Logger.getInstance();

	@Override
	public void onReceive(Context context, Intent intent) {
		LOG.info("BootReceiver", "onReceive: intent=" + intent);
		long alarmTime = JioSwitchApplication.getLongPreference("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION_TIME", -1L);
		if (alarmTime != -1L) {
			PendingIntent notificationIntent = PendingIntent.getService(context, 0,
					new Intent(context, AppMonitorService.class).setAction("com.zenlerio.jio.jioswitch.SHOW_NOTIFICATION"),
					PendingIntent.FLAG_ONE_SHOT);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC, Math.max(alarmTime, System.currentTimeMillis()), notificationIntent);
		}
		if (new File(JioSwitchApplication.getContactsFilePath()).isDirectory()) {
			JioSwitchApplication.startContactSaveService(2);
		}
	}
}
