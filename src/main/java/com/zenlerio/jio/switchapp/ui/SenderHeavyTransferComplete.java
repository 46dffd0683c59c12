package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassTransferFragment;

/**
 * Same flow as the skipped case, but it ends in showTransferComplete.
 */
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
    boolean bool1 = true;
    this.activity.turnOffPleaseWait(System.currentTimeMillis());
    boolean bool2 = JioSwitchApplication.containsPreference("com.zenlerio.jio.jioswitch.local_apps_sent");
    SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "updateUIForTransferComplete create fragment localAppsAvailable? " + bool2);
    SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "updateUIForTransferComplete create fragment peer is android? " + (this.activity.peerType == 1));
    DataClassTransferFragment localDataClassTransferFragment = (DataClassTransferFragment)this.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    if (localDataClassTransferFragment != null)
    {
      // bool1 is always true here, so this reduces to bool2 && peerType == 1, the same rule as the
      // skipped case.
      localDataClassTransferFragment.setLocalAppsAvailable((!bool2) || (this.activity.peerType != 1) ? false : bool1);
      localDataClassTransferFragment.showTransferComplete();
    }
  }
}
