package com.zenlerio.jio.switchapp.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Ties the app monitor service to the transfer log service, which logs installs to the box.
 */
class TransferLogConnection implements ServiceConnection {
    final AppMonitorService service;

    TransferLogConnection(AppMonitorService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        AppMonitorService.logger.debug("AppMonitorService", "transfer log service connected: " + name);
        if (binder != null) {
            service.transferLogService = ((TransferLogBinder) binder).getService();
            service.transferLogBound = true;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        AppMonitorService.logger.debug("AppMonitorService", "transfer log service disconnected: " + name);
        service.transferLogBound = false;
        service.transferLogService = null;
    }
}
