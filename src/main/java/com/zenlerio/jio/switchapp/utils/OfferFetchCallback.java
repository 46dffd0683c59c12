package com.zenlerio.jio.switchapp.utils;

import android.os.Bundle;

import com.zenlerio.jio.jiocore.managers.ResultCallback;
import com.zenlerio.jio.jiocore.objects.JioOfferObject;

/**
 * An offer that arrived is shown; anything else (false, a NetworkException) only ends the
 * client's wait (reply 10).
 */
class OfferFetchCallback implements ResultCallback {
    final AppMonitorService service;
    final Bundle extras;

    OfferFetchCallback(AppMonitorService service, Bundle extras) {
        this.service = service;
        this.extras = extras;
    }

    @Override
    public void onResult(Object... result) {
        if (result.length > 0 && result[0] instanceof JioOfferObject) {
            service.showOfferDetails(extras, (JioOfferObject) result[0]);
        } else {
            AppMonitorService.logger.warn("AppMonitorService", "offer request failed: " + (result.length > 0 ? result[0] : "-"));
            service.sendResponse(10, false);
        }
    }
}
