/*
 * Broadcast receiver that, for any broadcast delivered to it, logs the intent and its action and
 * asks TransferLogService to recheck the connection status.
 */
package com.zenlerio.jio.switchapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NetworkReceiver extends BroadcastReceiver {
    final TransferLogService transferLogService;

    NetworkReceiver(TransferLogService service) {
        transferLogService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is handled in the log line.
        TransferLogService.LOG.debug("TransferLogService", "mNetworkBroadcastReceiver.onReceive" +
            " intent:" + intent + ", action:" +  ((intent == null) ? "-" : intent.getAction()));
        transferLogService.checkConnectionStatus();
    }
}
