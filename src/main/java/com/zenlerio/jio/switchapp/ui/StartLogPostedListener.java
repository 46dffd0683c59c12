package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.utils.ResponseCallback;

/**
 * Handles the transfer-start log response. It stores the X-SNW-PID header as the store id and
 * records success as the in-store flag.
 */
class StartLogPostedListener
  implements ResponseCallback
{
  final StartActivity activity;
  
  StartLogPostedListener(StartActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onResponse(NetworkResponse response)
  {
    String str2;
    // A null response is allowed: no store id is saved and the flag is recorded as false.
    if (response == null) {
      str2 = null;
    } else {
      str2 = response.getHeader("X-SNW-PID");
    }
    StartActivity.logger.error("StartActivity", "logTransferStart.onLogPosted: storeId=" + str2);
    // An empty or missing header leaves any stored store_id untouched.
    if ((str2 != null) && (str2.length() > 0)) {
      JioSwitchApplication.setStringPreference("com.zenlerio.jio.jioswitch.store_id", str2);
    }
    // The log is marked posted whatever the response was.
    this.activity.markLogPosted(true);
    boolean bool;
    if ((response != null) && (response.isSuccess())) {
      bool = true;
    } else {
      bool = false;
    }
    StartActivity.logger.info("StartActivity", "logTransferStart.onLogPosted: customer is in store? " + bool);
    JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.instore_customer", bool);
  }
}
