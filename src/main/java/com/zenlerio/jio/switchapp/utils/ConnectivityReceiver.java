package com.zenlerio.jio.switchapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlerio.jio.jiocore.utils.Logger;

/**
 * Starts AppMonitorService on each connectivity change, so that reaching a network lets it post
 * what it holds and show its reminders. Declared disabled; StartActivity enables it and
 * JioSwitchApplication.disableConnectivityReceiver disables it again.
 */
public class ConnectivityReceiver extends BroadcastReceiver
{
	private static final Logger LOG = Logger.getInstance();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		LOG.debug("ConnectivityReceiver", "onReceive: intent=" + intent);
		context.startService(new Intent(context, AppMonitorService.class));
	}
}
