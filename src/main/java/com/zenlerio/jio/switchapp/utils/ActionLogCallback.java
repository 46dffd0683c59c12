package com.zenlerio.jio.switchapp.utils;

import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;
import com.zenlerio.jio.jiocore.utils.network.ResponseCallback;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

/**
 * Result of one user action post; the request tag is the posted body. A posted action is dropped
 * from the recorder; a failed one stays and is posted again on the next open network.
 */
class ActionLogCallback implements ResponseCallback {
    final AppMonitorService service;

    ActionLogCallback(AppMonitorService service) {
        this.service = service;
    }

    @Override
    public void onSuccess(String tag, NetworkResponse response) {
        service.actionRecorder.clearLoggedAction(tag);
        JioSwitchApplication.removePreference("com.zenlerio.jio.jioswitch.RESEND_OFFLINE_ACTIVATION_DATA");
    }

    @Override
    public void onFailure(String tag, NetworkResponse response) {
        AppMonitorService.logger.warn("AppMonitorService", "user action post failed: " + response);
        JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.RESEND_OFFLINE_ACTIVATION_DATA", true);
    }
}
