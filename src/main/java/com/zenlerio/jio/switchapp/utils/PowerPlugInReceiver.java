/*
 * Starts AppMonitorService when the device is connected to power, passing an action and a
 * request-type extra with the start intent. A power-disconnected broadcast is recognised but does
 * nothing, and any other action is ignored.
 */
package com.zenlerio.jio.switchapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PowerPlugInReceiver extends BroadcastReceiver
{

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{

		String intentAction = intent.getAction();
		if (intentAction.equals(Intent.ACTION_POWER_CONNECTED))
		{
			// The explicit component means only AppMonitorService receives this intent, whatever
			// other services handle the same action string.
			Intent i = new Intent(context, AppMonitorService.class);
			i.setAction("com.zenlerio.jio.jioswitch.SEND_OFFLINE_ACTIVATION_DATA");
			i.putExtra("com.zenlerio.jio.jioswitch.SERVER_SEND_REQUEST_TYPE ",
					"com.zenlerio.jio.jioswitch.REQUEST_FROM_POWER_PLUG_RECEIVER");
			context.startService(i);
		}
		else if (intentAction.equals(Intent.ACTION_POWER_DISCONNECTED))
		{

		} 
	}

}
