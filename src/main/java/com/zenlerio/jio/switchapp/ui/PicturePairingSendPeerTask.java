package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.jiocore.JioReplicationClient;

class PicturePairingSendPeerTask
  implements Runnable
{
  final JioPicturePairingActivity activity;
  
  PicturePairingSendPeerTask(JioPicturePairingActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    // Connects to peerDevice as it is when this task runs, not as it was when the task was
    // posted.
    JioReplicationClient.getInstance().connectWithDevice(activity.peerDevice);
  }
}
