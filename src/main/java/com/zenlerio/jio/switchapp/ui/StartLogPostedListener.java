/*
 * Handles the reply to the transfer-start log post. A non-empty X-SNW-PID header is saved as the
 * store id, and the activity is marked as having posted its log. Whether the reply succeeded is
 * stored as the in-store customer preference. A null response counts as failure.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.utils.ResponseCallback;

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
    String storeId;
    if (response == null) {
      storeId = null;
    } else {
      storeId = response.getHeader("X-SNW-PID");
    }
    StartActivity.logger.error("StartActivity", "logTransferStart.onLogPosted: storeId=" + storeId);
    // Missing or empty ids are ignored, so any id stored earlier is kept.
    if ((storeId != null) && (storeId.length() > 0)) {
      JioSwitchApplication.setStringPreference("com.zenlerio.jio.jioswitch.store_id", storeId);
    }
    // Marked as posted even when the response is null or failed.
    this.activity.markLogPosted(true);
    boolean inStore;
    // Only a non-null, successful response sets in-store to true; every other case writes false.
    if ((response != null) && (response.isSuccess())) {
      inStore = true;
    } else {
      inStore = false;
    }
    StartActivity.logger.info("StartActivity", "logTransferStart.onLogPosted: customer is in store? " + inStore);
    JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.instore_customer", inStore);
  }
}
