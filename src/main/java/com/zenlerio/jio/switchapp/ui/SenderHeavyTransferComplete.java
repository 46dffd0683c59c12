/*
 * Shows the heavy-class send as finished. The wait indicator is turned off first. Local apps count
 * as available only when containsPreference finds the local-apps-sent key and peerType is 1. Then
 * the fragment in fragment_container shows its completed state. Without a fragment there, only the
 * indicator changes.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassTransferFragment;

class SenderHeavyTransferComplete
  implements Runnable
{
  final SenderTransferHeavyClassesActivity activity;
  
  SenderHeavyTransferComplete(SenderTransferHeavyClassesActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    // Never reassigned, so it only carries true into the expression below.
    boolean appsAvailable = true;
    // Runs before the fragment lookup, so the indicator is turned off even when no fragment is
    // found.
    this.activity.turnOffPleaseWait(System.currentTimeMillis());
    boolean localAppsSent = JioSwitchApplication.containsPreference("com.zenlerio.jio.jioswitch.local_apps_sent");
    SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "updateUIForTransferComplete create fragment localAppsAvailable? " + localAppsSent);
    SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "updateUIForTransferComplete create fragment peer is android? " + (this.activity.peerType == 1));
    // The cast assumes the container holds a DataClassTransferFragment; another fragment type
    // throws ClassCastException.
    DataClassTransferFragment fragment = (DataClassTransferFragment)this.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    if (fragment != null)
    {
      // appsAvailable is always true here, so this reduces to localAppsSent && peerType == 1, the
      // same rule as the skipped case.
      fragment.setLocalAppsAvailable((!localAppsSent) || (this.activity.peerType != 1) ? false : appsAvailable);
      fragment.showTransferComplete();
    }
  }
}
