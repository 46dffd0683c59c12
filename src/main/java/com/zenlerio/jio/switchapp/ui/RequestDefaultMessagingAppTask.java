/*
 * Runnable that asks the system to make packageName the default SMS app. It uses request code 11,
 * so the activity's result handler can tell this request apart from the one made with code 10.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;

class RequestDefaultMessagingAppTask
  implements Runnable
{
  final BasePeerTransferActivity activity;
  final String packageName;
  
  RequestDefaultMessagingAppTask(BasePeerTransferActivity activity, String packageName)
  {
    this.activity = activity;
    this.packageName = packageName;
  }
  
  @Override
  public void run()
  {
    Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
    intent.putExtra("package", packageName);
    activity.startActivityForResult(intent, 11);
  }
}
