package com.zenlerio.jio.switchapp.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zenlerio.jio.switchapp.utils.TransferLogBinder;

/**
 * Keeps the activity's transfer log service fields in step with the bind state.
 */
class StartTransferServiceConnection
  implements ServiceConnection
{
  final StartActivity activity;
  
  StartTransferServiceConnection(StartActivity paramStartActivity)
  {
    this.activity = paramStartActivity;
  }
  
  @Override
  public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    StartActivity.logger.debug("StartActivity", "SERVICE BIND: onServiceConnected(" + paramComponentName + ") binder: " + paramIBinder);
    // A null binder leaves the activity unbound. The cast assumes a TransferLogBinder; any other
    // binder type throws ClassCastException.
    if (paramIBinder != null)
    {
      this.activity.transferLogService = ((TransferLogBinder)paramIBinder).getService();
      StartActivity.logger.debug("StartActivity", "SERVICE BIND: onServiceConnected(" + paramComponentName + ") mTransferLogService=" + String.valueOf(this.activity.transferLogService));
      // The flag and service are set before onServiceBound, so that callback already sees both.
      this.activity.transferLogServiceConnected = true;
      this.activity.onServiceBound();
      StartActivity.logger.debug("StartActivity", "SERVICE BIND: onServiceConnected(" + paramComponentName + ") mTransferLogService=" + String.valueOf(this.activity.transferLogService) + ", mTransferLogServiceConnected? " + this.activity.transferLogServiceConnected);
    }
  }
  
  @Override
  public void onServiceDisconnected(ComponentName paramComponentName)
  {
    StartActivity.logger.debug("StartActivity", "SERVICE BIND: onServiceDisconnected(" + paramComponentName + ") mTransferLogService: " + String.valueOf(this.activity.transferLogService) + ", mTransferLogServiceConnected=" + this.activity.transferLogServiceConnected);
    // Both fields are cleared on disconnect, so callers must check transferLogServiceConnected
    // before using the service.
    this.activity.transferLogServiceConnected = false;
    this.activity.transferLogService = null;
  }
}
