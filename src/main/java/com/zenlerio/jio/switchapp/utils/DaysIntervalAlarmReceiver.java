package com.zenlerio.jio.switchapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlerio.jio.jiocore.utils.Logger;

/**
 * Receives the repeating promotion alarm that PromotionNotificationMaker.scheduleAlarm sets, and
 * shows the promotion notification when it is due.
 */
public class DaysIntervalAlarmReceiver extends BroadcastReceiver {

	private static final Logger LOG = Logger.getInstance();

	@Override
	public void onReceive(Context context, Intent intent) {
		LOG.info("DaysIntervalAlarmReceiver", "onReceive: intent=" + intent);
		PromotionNotificationMaker promotionMaker = PromotionNotificationMaker.getInstance(context);
		if (promotionMaker.shouldShowPromotion()) {
			promotionMaker.showPromotion(1);
		}
	}
}
