/*
 * Runnable that logs the peer id and code, then calls cancelFileRequest on the replication client
 * singleton with those two values.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.jiocore.JioReplicationClient;

class SignalPeerConfirmationTask
  implements Runnable
{
  final PictureMatchingActivity activity;
  final String peerId;
  final int code;
  
  SignalPeerConfirmationTask(PictureMatchingActivity activity, String peerId, int code)
  {
    this.activity = activity;
    this.peerId = peerId;
    this.code = code;
  }
  
  @Override
  public void run()
  {
    PictureMatchingActivity.logger.info("PictureMatchingActivity", "signalPeerToConfirmConnection(" + peerId + "," + code + "): " + "completeConnectionToDevice");
    JioReplicationClient.getInstance().cancelFileRequest(peerId, code);
  }
}
