package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.jiocore.JioReplicationClient;

class SendPeerConnectionTask
  implements Runnable
{
  final PictureMatchingActivity activity;
  final String peerId;
  final int code;
  
  SendPeerConnectionTask(PictureMatchingActivity paramPictureMatchingActivity, String paramString, int paramInt)
  {
    activity = paramPictureMatchingActivity;
    peerId = paramString;
    code = paramInt;
  }
  
  @Override
  public void run()
  {
    // Passes peerId and code unchanged to requestFile on the replication client singleton.
    JioReplicationClient.getInstance().requestFile(peerId, code);
  }
}
