/*
 * Runnable that moves the light-class receiver screen to its next activity once a
 * prepare-to-receive message arrives. It applies the progress setup object to the activity's local
 * data classes and decides from that whether the transfer is resuming. It then packs that flag,
 * the item and byte totals, and the target device into the intent extras before starting the
 * intent.
 */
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
    int itemsSent = progress.getItemsSent();
    int itemCount = progress.getCount();
    long bytesSent = progress.getBytesSent();
    long byteCount = progress.getBytes();
    ReceiverListLightClassesActivity.log.debug("ReceiverListLightClassesActivity", "didReceivePrepareToReceive: items transferred=" + itemsSent + "/" + itemCount + ", bytes transferred=" + bytesSent + "/" + byteCount);
    boolean resuming;
    // The non-short-circuit | makes both update methods run every time; with || a true result from
    // the first would skip updateNotTransferringLocalDataClasses. Resuming is true if either call
    // returns true; for example, true and false gives YES.
    if ((activity.updateTotalsExpectedLocalDataClasses(progress)) | (activity.updateNotTransferringLocalDataClasses(progress)))
    {
      resuming = true;
    }
    else
    {
      resuming = false;
    }
    ReceiverListLightClassesActivity.log.warn("ReceiverListLightClassesActivity", "didReceivePrepareToReceive: transfer is resuming? " + (resuming ? "YES" : "NO"));
    // Existing extras are reused when present, so earlier keys carry over and the puts below
    // overwrite any same-named keys. A new Bundle is used only when there are none.
    Bundle extras = activity.getIntentExtras();
    if (extras == null) {
      extras = new Bundle();
    }
    extras.putBoolean("com.zenlerio.jio.jioswitch.transfer_resume", resuming);
    // transfer_type is always 1 on this path, whatever the progress values.
    extras.putInt("com.zenlerio.jio.jioswitch.transfer_type", 1);
    // The totals come straight from the progress object's count and bytes, not from the local data
    // classes.
    extras.putInt("com.zenlerio.jio.jioswitch.transferable_data_classes_total", itemCount);
    extras.putLong("com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes", byteCount);
    // The label falls back to empty when no remote device is known. The target device parcelable
    // is peerDevice, not remoteDevice.
    extras.putString("com.zenlerio.jio.jioswitch.target_device_label", activity.remoteDevice == null ? "" : activity.remoteDevice.getDisplayName());
    extras.putParcelable("com.zenlerio.jio.jioswitch.target_device", activity.peerDevice);
    ReceiverListLightClassesActivity.log.debug("ReceiverListLightClassesActivity", "didReceivePrepareToReceive() extras: " + extras);
    intent.putExtras(extras);
    activity.startActivityIntent(intent, true);
  }
}
