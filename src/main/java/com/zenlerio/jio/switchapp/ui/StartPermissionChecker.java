package com.zenlerio.jio.switchapp.ui;

import android.os.Build;

import java.util.ArrayList;

/**
 * Opens the write-settings page if needed, then asks for whichever listed permissions are not yet
 * granted, with request code 100. If none are missing, there is no prompt.
 */
class StartPermissionChecker
  implements Runnable
{
  final StartActivity activity;
  
  StartPermissionChecker(StartActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    this.activity.checkSystemWritePermission();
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
    String[] arrayOfString = StartActivity.access$1400(this.activity, localArrayList);
    if (arrayOfString.length > 0)
    {
      StartActivity.logger.info("StartActivity", "checkPermissions: we require " + arrayOfString.length + " permissions");
      StartActivity.access$1300(this.activity, arrayOfString, 100);
    }
  }
}
