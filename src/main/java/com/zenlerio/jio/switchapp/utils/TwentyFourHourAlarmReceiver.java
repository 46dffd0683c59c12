/*
 * Logs each broadcast it receives as a warning and does nothing else: it starts no work and
 * changes no state.
 */
package com.zenlerio.jio.switchapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlerio.jio.jiocore.utils.Logger;

public class TwentyFourHourAlarmReceiver extends BroadcastReceiver {

	private static final Logger LOG = Logger.getInstance();

	@Override
	public void onReceive(Context context, Intent intent) {
		LOG.warn("TwentyFourHourAlarmReceiver", "onReceive: intent=" + intent);
	}
}
