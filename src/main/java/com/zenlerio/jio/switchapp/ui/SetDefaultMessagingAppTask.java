package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;

class SetDefaultMessagingAppTask
  implements Runnable
{
  final BasePeerTransferActivity activity;
  final String packageName;
  
  SetDefaultMessagingAppTask(BasePeerTransferActivity activity, String packageName)
  {
    this.activity = activity;
    this.packageName = packageName;
  }
  
  /**
   * Asks the system to make packageName the default SMS app. The result comes back under request
   * code 10.
   */
  @Override
  public void run()
  {
    Intent localIntent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
    localIntent.putExtra("package", packageName);
    BasePeerTransferActivity.LOGGER.debug(activity.logTag, "setDefaultMessagingApp: intent=" + localIntent);
    // Request code 10 is what separates this result from RequestDefaultMessagingAppTask, which
    // uses 11.
    activity.startActivityForResult(localIntent, 10);
    BasePeerTransferActivity.LOGGER.debug(activity.logTag, "setDefaultMessagingApp: mCheckingDefaultMessagingApp? " + activity.checkingDefaultMessagingApp);
  }
}
