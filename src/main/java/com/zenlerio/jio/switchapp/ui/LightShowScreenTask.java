/*
 * Runnable that forwards the light-class receiver screen to its next activity when a show-screen
 * message arrives. It adds the target device label and parcelable to the extras, and records a
 * skipped-classes comment when resume is not possible. Then it starts the intent.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;
import android.os.Bundle;

class LightShowScreenTask
  implements Runnable
{
  final ReceiverListLightClassesActivity activity;
  final Intent intent;
  
  LightShowScreenTask(ReceiverListLightClassesActivity activity, Intent intent)
  {
    this.activity = activity;
    this.intent = intent;
  }
  
  @Override
  public void run()
  {
    Bundle extras = activity.getIntentExtras();
    if (extras == null) {
      extras = new Bundle();
    }
    extras.putString("com.zenlerio.jio.jioswitch.target_device_label", activity.remoteDevice == null ? "" : activity.remoteDevice.getDisplayName());
    extras.putParcelable("com.zenlerio.jio.jioswitch.target_device", activity.peerDevice);
    // The extras are put on the intent before the resume check, so the comment below is not part
    // of this bundle.
    intent.putExtras(extras);
    ReceiverListLightClassesActivity.log.debug("ReceiverListLightClassesActivity", "didReceiveShowScreen: mPeerType=" + activity.peerType);
    boolean resumePossible = activity.isResumePossible();
    ReceiverListLightClassesActivity.log.debug("ReceiverListLightClassesActivity", "didReceiveShowScreen: resumePossible? " + resumePossible);
    if (!resumePossible)
    {
      String comment = "Skipped Contacts, Messages, Call log";
      // peerType 1 gives "Skipped Contacts, Messages, Call log and Calendar."; any other value
      // gives "Skipped Contacts, Messages, Call log, Calendar and Applications.".
      if (activity.peerType == 1) {
        comment = comment + " and Calendar.";
      } else {
        comment = comment + ", Calendar and Applications.";
      }
      activity.addComment(comment);
    }
    ReceiverListLightClassesActivity.log.debug("ReceiverListLightClassesActivity", "didReceiveShowScreen: startNextActivity " + intent);
    activity.startActivityIntent(intent, true);
  }
}
