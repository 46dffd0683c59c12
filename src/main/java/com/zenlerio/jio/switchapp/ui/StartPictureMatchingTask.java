/*
 * Runnable that asks the replication client singleton to look for nearby devices. It takes nothing
 * from the activity it holds.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.jiocore.JioReplicationClient;

class StartPictureMatchingTask
  implements Runnable
{
  final PictureMatchingActivity activity;
  
  StartPictureMatchingTask(PictureMatchingActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    JioReplicationClient.getInstance().lookForNearByDevices();
  }
}
