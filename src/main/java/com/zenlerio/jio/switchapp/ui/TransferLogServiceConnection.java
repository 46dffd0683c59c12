/*
 * Links a base transfer activity to the transfer log service. On connect it takes the service from
 * the binder and starts logging if a start request came in before binding finished. It then marks
 * the activity connected and calls the activity's handler. On disconnect it clears both the flag
 * and the service reference.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zenlerio.jio.switchapp.utils.TransferLogBinder;

class TransferLogServiceConnection
  implements ServiceConnection
{
  final BasePeerTransferActivity activity;
  
  TransferLogServiceConnection(BasePeerTransferActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    BasePeerTransferActivity.LOGGER.debug(activity.logTag, "JioBasePeerTransferActivity: onServiceConnected(" + name + ") binder: " + service);
    // A null binder is ignored, which leaves the activity unconnected and any pending start still
    // pending.
    if (service != null)
    {
      // The cast requires the bound service to return a TransferLogBinder; any other binder type
      // throws ClassCastException.
      activity.transferLogService = ((TransferLogBinder)service).getService();
      BasePeerTransferActivity.LOGGER.debug(activity.logTag, "JioBasePeerTransferActivity: onServiceConnected(" + name + ") mTransferLogService=" + activity.transferLogService);
      if (activity.pendingLogStart)
      {
        BasePeerTransferActivity.LOGGER.debug(activity.logTag, "JioBasePeerTransferActivity: request to start logging had been received, start now");
        activity.transferLogService.startLogging();
        // Clearing the flag keeps a later connect from starting logging a second time.
        activity.pendingLogStart = false;
      }
      // The flag is set before the hook, so handleTransferLogServiceConnection already sees the service
      // as connected.
      activity.transferLogServiceConnected = true;
      activity.handleTransferLogServiceConnection();
      BasePeerTransferActivity.LOGGER.debug(activity.logTag, "JioBasePeerTransferActivity: onServiceConnected(" + name + ") mTransferLogService=" + activity.transferLogService + ", mTransferLogServiceConnected? " + activity.transferLogServiceConnected);
    }
  }
  
  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    BasePeerTransferActivity.LOGGER.debug(activity.logTag, "JioBasePeerTransferActivity: onServiceDisconnected(" + name + ")");
    // Clearing both fields makes later code see no service. Android calls this when the service's
    // process goes away, not on a normal unbind.
    activity.transferLogServiceConnected = false;
    activity.transferLogService = null;
    BasePeerTransferActivity.LOGGER.debug(activity.logTag, "JioBasePeerTransferActivity: onServiceDisconnected(" + name + ") mTransferLogService: " + activity.transferLogService + ", mTransferLogServiceConnected=" + activity.transferLogServiceConnected);
  }
}
