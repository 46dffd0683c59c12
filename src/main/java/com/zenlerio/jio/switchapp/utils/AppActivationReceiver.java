package com.zenlerio.jio.switchapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the local APP_ACTIVATED broadcast that the offer screen sends when the user launches
 * an app from its offer, and confirms the activation to the service.
 */
class AppActivationReceiver extends BroadcastReceiver {
    final AppMonitorService service;

    AppActivationReceiver(AppMonitorService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppMonitorService.logger.debug("AppMonitorService", "activation receiver: intent=" + intent);
        service.handleConfirmedActivation(intent.getIntExtra("APP_ID", -1), intent.getIntExtra("OFFER_ID", -1),
                intent.getStringExtra("APP_PACKAGE"));
    }
}
