package com.zenlerio.jio.switchapp.utils;

import com.zenlerio.jio.jiocore.managers.ResultCallback;
import com.zenlerio.jio.jiocore.utils.network.NetworkException;

/**
 * After the partner apps were asked from the box or the server: a failed request is a service
 * error (reply 11); otherwise the pending lists are rebuilt and the client told (reply itemIndex).
 */
class AppDataCallback implements ResultCallback {
    final AppMonitorService service;
    final int itemIndex;

    AppDataCallback(AppMonitorService service, int itemIndex) {
        this.service = service;
        this.itemIndex = itemIndex;
    }

    @Override
    public void onResult(Object... result) {
        if (result.length > 0 && result[0] instanceof NetworkException) {
            AppMonitorService.logger.warn("AppMonitorService", "app data request failed: " + result[0]);
            service.sendResponse(11, false);
        } else {
            service.getPartnerAppsList();
            service.sendResponse(itemIndex, result.length > 0 && Boolean.TRUE.equals(result[0]));
        }
    }
}
