package com.zenlerio.jio.switchapp.ui;

import android.os.Build;

import java.util.ArrayList;

/**
 * Asks for whichever listed permissions getMissingPermissions returns, with request code 100. If
 * none are missing, there is no prompt.
 */
class StartPermissionChecker
  implements Runnable
{
  final StartActivity activity;
  
  StartPermissionChecker(StartActivity paramStartActivity)
  {
    this.activity = paramStartActivity;
  }
  
  @Override
  public void run()
  {
    this.activity.resetPermissionPrompt();
    ArrayList localArrayList = new ArrayList();
    localArrayList.add("android.permission.ACCESS_COARSE_LOCATION");
    localArrayList.add("android.permission.READ_PHONE_STATE");
    localArrayList.add("android.permission.CHANGE_NETWORK_STATE");
    localArrayList.add("android.permission.READ_CONTACTS");
    localArrayList.add("android.permission.READ_CALENDAR");
    localArrayList.add("android.permission.READ_SMS");
    // READ_EXTERNAL_STORAGE was added in API 16, so it is only listed from that level on.
    if (Build.VERSION.SDK_INT >= 16) {
      localArrayList.add("android.permission.READ_EXTERNAL_STORAGE");
    }
    String[] arrayOfString = this.activity.getMissingPermissions(localArrayList);
    if (arrayOfString.length > 0)
    {
      StartActivity.logger.info("StartActivity", "checkPermissions: we require " + arrayOfString.length + " permissions");
      this.activity.requestAppPermissions(arrayOfString, 100);
    }
  }
}
