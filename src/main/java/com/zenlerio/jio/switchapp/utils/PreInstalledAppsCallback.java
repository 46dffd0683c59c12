package com.zenlerio.jio.switchapp.utils;

import com.zenlerio.jio.jiocore.managers.ResultCallback;
import com.zenlerio.jio.jiocore.objects.JioAppObject;

import java.util.ArrayList;

/**
 * After the box's partner list arrived, logs each partner app already installed on this phone to
 * the box as pre-installed.
 */
class PreInstalledAppsCallback implements ResultCallback {
    final AppMonitorService service;

    PreInstalledAppsCallback(AppMonitorService service) {
        this.service = service;
    }

    @Override
    public void onResult(Object... result) {
        if (result.length > 0 && Boolean.TRUE.equals(result[0])) {
            ArrayList<JioAppObject> apps = service.appManager.getFilteredPartnerApps(true);
            if (apps != null) {
                for (JioAppObject app : apps) {
                    if (app.isInstalled()) {
                        service.logPreInstallToBox(app);
                    }
                }
            }
        }
    }
}
