/*
 * Runnable that calls requestFile on the replication client singleton. It passes the peer id and
 * code fixed when the task was built.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.jiocore.JioReplicationClient;

class SendPeerConnectionTask
  implements Runnable
{
  final PictureMatchingActivity activity;
  final String peerId;
  final int code;
  
  SendPeerConnectionTask(PictureMatchingActivity activity, String peerId, int code)
  {
    this.activity = activity;
    this.peerId = peerId;
    this.code = code;
  }
  
  @Override
  public void run()
  {
    JioReplicationClient.getInstance().requestFile(peerId, code);
  }
}
