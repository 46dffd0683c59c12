/*
 * Receives package broadcasts for AppMonitorService. An added package is logged and passed to the
 * service's handleConfirmedInstall, while a removed package is only logged. A null intent, a null
 * action or any other action is ignored.
 */
package com.zenlerio.jio.switchapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver that listens for app installs
 */
class PackageInstallReceiver extends BroadcastReceiver {

    final AppMonitorService monitorService;

    PackageInstallReceiver(AppMonitorService monitorService) {
        this.monitorService = monitorService;
    }

    /**
     * When the BroadcastReceiver receives an Intent, handle it
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        AppMonitorService.logger.debug("AppMonitorService",
                "APP INSTALL mPkgMngrBroadcastReceiver.onReceive() action: " + action);
        if (action == null) {
            return;
        }
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // getDataString returns the intent's data URI as a string, so for a package broadcast
            // the service receives the package: URI form rather than a bare package name.
            String packageName = intent.getDataString();
            AppMonitorService.logger.debug("AppMonitorService",
                    "APP INSTALL mPkgMngrBroadcastReceiver.onReceive() we have installed " +
                            packageName);

            monitorService.handleConfirmedInstall(packageName);
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            String packageName = intent.getDataString();
            AppMonitorService.logger.debug("AppMonitorService",
                    "APP INSTALL mPkgMngrBroadcastReceiver.onReceive() PACKAGE REMOVED: " +
                            packageName);
        }
    }
}
