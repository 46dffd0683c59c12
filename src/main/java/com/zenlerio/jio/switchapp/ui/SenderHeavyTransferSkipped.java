/*
 * Shows the heavy-class send as skipped. The wait indicator is turned off, then local apps count
 * as available only when containsPreference finds the local-apps-sent key and peerType is 1. The
 * fragment in fragment_container is then switched to its skipped state.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassTransferFragment;

class SenderHeavyTransferSkipped
  implements Runnable
{
  final SenderTransferHeavyClassesActivity activity;
  
  SenderHeavyTransferSkipped(SenderTransferHeavyClassesActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    // Turned off before the fragment lookup, so this happens even when no fragment is present.
    this.activity.turnOffPleaseWait(System.currentTimeMillis());
    boolean localAppsSent = JioSwitchApplication.containsPreference("com.zenlerio.jio.jioswitch.local_apps_sent");
    SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "updateUIForTransferSkipped create fragment localAppsAvailable? " + localAppsSent);
    SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "updateUIForTransferSkipped create fragment peer is android? " + (this.activity.peerType == 1));
    DataClassTransferFragment fragment = (DataClassTransferFragment)this.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    if (fragment != null)
    {
      // Example: key present and peerType 2 gives false; key present and peerType 1 gives true.
      boolean appsAvailable = (localAppsSent) && (this.activity.peerType == 1);
      fragment.setLocalAppsAvailable(appsAvailable);
      // This is the same flag rule as the complete case; only the final fragment call differs.
      fragment.showTransferSkipped();
    }
  }
}
