/*
 * Runnable that asks the owning AppMonitorService to launch the installer for the package named in
 * the bundle. On success it records the installer activation; on failure it notifies bound objects
 * with -1 and the same bundle. Every service call gets the same bundle.
 */
package com.zenlerio.jio.switchapp.utils;

import android.os.Bundle;

class AppInstallTask implements Runnable {
    final AppMonitorService service;
    final Bundle bundle;

    AppInstallTask(AppMonitorService service, Bundle bundle) {
        this.service = service;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        // Fire off app installer.
        boolean started = service.installFromUri(bundle);
        if (started) {
            AppMonitorService.logger.info("AppMonitorService", "doAppInstall: APP INSTALL installer launched for "
                    + bundle.getString("org.reliance.jio.APP_PACKAGE_NAME"));
            service.recordInstallerActivation(bundle);
        } else {
            AppMonitorService.logger.warn("AppMonitorService", "doAppInstall: APP INSTALL problem launching installer");
            service.notifyBoundObjects(-1,
                    bundle);
        }
    }
}
