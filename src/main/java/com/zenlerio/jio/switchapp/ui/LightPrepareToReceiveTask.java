package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;
import android.os.Bundle;

import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;

class LightPrepareToReceiveTask
  implements Runnable
{
  final ReceiverListLightClassesActivity activity;
  final JioProgressSetupObject progress;
  final Intent intent;
  
  LightPrepareToReceiveTask(ReceiverListLightClassesActivity activity, JioProgressSetupObject progress, Intent intent)
  {
    this.activity = activity;
    this.progress = progress;
    this.intent = intent;
  }
  
  @Override
  public void run()
  {
    int i = progress.getItemsSent();
    int j = progress.getCount();
    long l1 = progress.getBytesSent();
    long l2 = progress.getBytes();
    ReceiverListLightClassesActivity.log.debug("ReceiverListLightClassesActivity", "didReceivePrepareToReceive: items transferred=" + i + "/" + j + ", bytes transferred=" + l1 + "/" + l2);
    boolean bool;
    // Partial items or partial bytes alone is enough to mark the transfer as resuming.
    if ((activity.updateTotalsExpectedLocalDataClasses(progress)) | (activity.updateNotTransferringLocalDataClasses(progress)))
    {
      bool = true;
    }
    else
    {
      bool = false;
    }
    ReceiverListLightClassesActivity.log.warn("ReceiverListLightClassesActivity", "didReceivePrepareToReceive: transfer is resuming? " + (bool ? "YES" : "NO"));
    // Extras from the launching intent are reused when present. The keys written below overwrite
    // any values of the same name.
    Bundle localBundle = activity.getIntentExtras();
    if (localBundle == null) {
      localBundle = new Bundle();
    }
    localBundle.putBoolean("com.zenlerio.jio.jioswitch.transfer_resume", bool);
    // The transfer type is always 1 on this receive path.
    localBundle.putInt("com.zenlerio.jio.jioswitch.transfer_type", 1);
    localBundle.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", j);
    localBundle.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", l2);
    // The label falls back to empty when no remote device is known. The target device parcelable
    // is peerDevice, not remoteDevice.
    localBundle.putString("com.zenlerio.jio.jioswitch.target_device_label", activity.remoteDevice == null ? "" : activity.remoteDevice.getDisplayName());
    localBundle.putParcelable("com.zenlerio.jio.jioswitch.target_device", activity.peerDevice);
    ReceiverListLightClassesActivity.log.debug("ReceiverListLightClassesActivity", "didReceivePrepareToReceive() extras: " + localBundle);
    intent.putExtras(localBundle);
    activity.startActivityIntent(intent, true);
  }
}
