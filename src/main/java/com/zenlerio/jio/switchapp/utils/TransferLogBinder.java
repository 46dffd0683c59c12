/*
 * Binder returned to bound clients so they can call the TransferLogService instance directly.
 */
package com.zenlerio.jio.switchapp.utils;

import android.os.Binder;

public class TransferLogBinder extends Binder {

    final TransferLogService service;

    public TransferLogBinder(final TransferLogService service) {
        this.service = service;
    }

    public TransferLogService getService() { return service; }
}
