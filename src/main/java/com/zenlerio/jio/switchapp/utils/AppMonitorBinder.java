package com.zenlerio.jio.switchapp.utils;

import android.os.Binder;

/**
 * Gives a bound client direct access to the AppMonitorService instance it was created with.
 */
public class AppMonitorBinder extends Binder {

    final AppMonitorService service;

    public AppMonitorBinder(final AppMonitorService service) {
        this.service = service;
    }

    public AppMonitorService getService() { return service; }
}
