/*
 * Receives the bind result for the transfer-log service. On connect, it stores the service taken
 * from the binder on StartActivity, sets the connected flag and lets the activity act on the
 * connection. On disconnect, it clears both fields.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zenlerio.jio.switchapp.utils.TransferLogBinder;

class StartTransferServiceConnection
  implements ServiceConnection
{
  final StartActivity activity;
  
  StartTransferServiceConnection(StartActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    StartActivity.logger.debug("StartActivity", "SERVICE BIND: onServiceConnected(" + name + ") binder: " + service);
    // A null binder leaves the service field and the connected flag unchanged.
    if (service != null)
    {
      // The cast assumes the bound service returns a TransferLogBinder; any other binder type
      // throws ClassCastException.
      this.activity.mTransferLogService = ((TransferLogBinder)service).getService();
      StartActivity.logger.debug("StartActivity", "SERVICE BIND: onServiceConnected(" + name + ") mTransferLogService=" + String.valueOf(this.activity.mTransferLogService));
      // The flag and service are set before the connection handler, so it already sees both.
      this.activity.mTransferLogServiceConnected = true;
      this.activity.handleTransferLogServiceConnection();
      StartActivity.logger.debug("StartActivity", "SERVICE BIND: onServiceConnected(" + name + ") mTransferLogService=" + String.valueOf(this.activity.mTransferLogService) + ", mTransferLogServiceConnected? " + this.activity.mTransferLogServiceConnected);
    }
  }
  
  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    StartActivity.logger.debug("StartActivity", "SERVICE BIND: onServiceDisconnected(" + name + ") mTransferLogService: " + String.valueOf(this.activity.mTransferLogService) + ", mTransferLogServiceConnected=" + this.activity.mTransferLogServiceConnected);
    // Both fields are cleared on disconnect, so callers must check mTransferLogServiceConnected
    // before using the service.
    this.activity.mTransferLogServiceConnected = false;
    this.activity.mTransferLogService = null;
  }
}
