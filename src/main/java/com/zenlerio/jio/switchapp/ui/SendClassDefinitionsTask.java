/*
 * Runnable that sends class definitions through the replication client singleton, addressed to the
 * target device id found in the activity's extras.
 */
package com.zenlerio.jio.switchapp.ui;

import android.os.Bundle;

import com.zenlerio.jio.jiocore.JioReplicationClient;

class SendClassDefinitionsTask
  implements Runnable
{
  final BasePeerTransferActivity activity;
  
  SendClassDefinitionsTask(BasePeerTransferActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    Bundle extras = activity.getIntentExtras();
    BasePeerTransferActivity.LOGGER.info(activity.logTag, "sendClassDefinitions: extras=" + extras);
    // With no extras, or no such key, a null target id is passed on.
    String targetDeviceId = extras != null ? extras.getString("com.zenlerio.jio.jioswitch.target_device_id") : null;
    JioReplicationClient.getInstance().sendClassDefinitions(targetDeviceId);
  }
}
