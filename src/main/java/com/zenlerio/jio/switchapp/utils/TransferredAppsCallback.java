package com.zenlerio.jio.switchapp.utils;

import com.zenlerio.jio.jiocore.managers.ResultCallback;

/**
 * After the transferred apps are loaded from file, rebuilds the pending lists and tells the client
 * (reply itemIndex, success when there are apps).
 */
class TransferredAppsCallback implements ResultCallback {
    final AppMonitorService service;
    final int itemIndex;

    TransferredAppsCallback(AppMonitorService service, int itemIndex) {
        this.service = service;
        this.itemIndex = itemIndex;
    }

    @Override
    public void onResult(Object... result) {
        boolean haveApps = result.length > 0 && Boolean.TRUE.equals(result[0]);
        service.getTransferredAppList();
        service.sendResponse(itemIndex, haveApps);
    }
}
