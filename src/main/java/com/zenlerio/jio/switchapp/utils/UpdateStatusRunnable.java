package com.zenlerio.jio.switchapp.utils;

/**
 * Saves one app list to its file: list type 2 the partner apps, any other the transferred apps.
 */
class UpdateStatusRunnable implements Runnable {
    final AppMonitorService service;
    final int listType;

    UpdateStatusRunnable(AppMonitorService service, int listType) {
        this.service = service;
        this.listType = listType;
    }

    @Override
    public void run() {
        if (listType == 2) {
            service.appManager.savePartnerApps();
        } else {
            service.appManager.saveReceivedApps();
        }
    }
}
