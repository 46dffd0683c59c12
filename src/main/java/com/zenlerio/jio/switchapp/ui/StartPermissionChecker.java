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
    ArrayList permissions = new ArrayList();
    permissions.add("android.permission.ACCESS_COARSE_LOCATION");
    permissions.add("android.permission.READ_PHONE_STATE");
    permissions.add("android.permission.CHANGE_NETWORK_STATE");
    permissions.add("android.permission.READ_CONTACTS");
    permissions.add("android.permission.READ_CALENDAR");
    permissions.add("android.permission.READ_SMS");
    // READ_EXTERNAL_STORAGE was added in API 16, so it is only listed from that level on.
    if (Build.VERSION.SDK_INT >= 16) {
      permissions.add("android.permission.READ_EXTERNAL_STORAGE");
    }
    String[] missingPermissions = StartActivity.access$1400(this.activity, permissions);
    if (missingPermissions.length > 0)
    {
      StartActivity.logger.info("StartActivity", "checkPermissions: we require " + missingPermissions.length + " permissions");
      StartActivity.access$1300(this.activity, missingPermissions, 100);
    }
  }
}
