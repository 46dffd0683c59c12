/*
 * Runnable that asks the system to make packageName the default SMS app, using request code 10 for
 * the activity result.
 */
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
  
  @Override
  public void run()
  {
    Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
    intent.putExtra("package", packageName);
    BasePeerTransferActivity.LOGGER.debug(activity.logTag, "setDefaultMessagingApp: intent=" + intent);
    activity.startActivityForResult(intent, 10);
    // startActivityForResult returns at once, so this logs checkingDefaultMessagingApp before any
    // result has arrived.
    BasePeerTransferActivity.LOGGER.debug(activity.logTag, "setDefaultMessagingApp: mCheckingDefaultMessagingApp? " + activity.checkingDefaultMessagingApp);
  }
}
