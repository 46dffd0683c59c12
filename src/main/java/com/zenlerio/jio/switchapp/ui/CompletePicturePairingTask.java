/*
 * Runnable that writes a debug log line and then tells the shared replication client singleton to
 * send a transfer end message.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.jiocore.JioReplicationClient;

class CompletePicturePairingTask
  implements Runnable
{
  final JioPicturePairingActivity activity;
  
  CompletePicturePairingTask(JioPicturePairingActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    JioPicturePairingActivity.logger.debug("JioPicturePairingActivity", "picturePairingVerified: completePicturePairFromDevice");
    JioReplicationClient.getInstance().sendTransferEnd();
  }
}
