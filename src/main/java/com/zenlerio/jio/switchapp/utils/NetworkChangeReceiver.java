package com.zenlerio.jio.switchapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Every connectivity broadcast makes the service check the connection status.
 */
class NetworkChangeReceiver extends BroadcastReceiver {
    final AppMonitorService service;

    NetworkChangeReceiver(AppMonitorService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppMonitorService.logger.debug("AppMonitorService", "network receiver: intent=" + intent);
        service.checkConnectionStatus();
    }
}
