/*
 * Runnable that refreshes the heavy-class receiver screen once class definitions have been
 * exchanged. It updates the supported local data classes, copies the remote peer device from the
 * class definitions singleton into the activity, and rebuilds the fragment. The log lines between
 * those steps only report state and change nothing.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.jiocore.JioClassDefinitions;

class ExchangeClassDefinitionsTask
  implements Runnable
{
  final ReceiverListHeavyClassesActivity activity;
  
  ExchangeClassDefinitionsTask(ReceiverListHeavyClassesActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    activity.updateSupportedLocalDataClasses();
    // dataClasses is a static field on the base transfer activity, so this logs the shared value
    // as it stands right after the update above.
    ReceiverListHeavyClassesActivity.log.debug("ReceiverListHeavyClassesActivity", "didReceiveExchangeClassDefinitions updateSupportedLocalDataClasses done? " + BasePeerTransferActivity.dataClasses);
    ReceiverListHeavyClassesActivity.log.debug("ReceiverListHeavyClassesActivity", "didReceiveExchangeClassDefinitions: mAllJoynPeerDevice=" + activity.peerDevice);
    ReceiverListHeavyClassesActivity.log.debug("ReceiverListHeavyClassesActivity", "didReceiveExchangeClassDefinitions: mAllJoynPeerDevice id = " + (activity.peerDevice == null ? "" : activity.peerDevice.getPeerId()));
    // remoteDevice is set before updateFragment runs, so the rebuilt fragment sees the newly
    // received peer. It may be null, which is why each log below checks for null first.
    activity.remoteDevice = JioClassDefinitions.getInstance().getRemotePeerDevice();
    ReceiverListHeavyClassesActivity.log.debug("ReceiverListHeavyClassesActivity", "didReceiveExchangeClassDefinitions: mRemoteDevice=" + activity.remoteDevice);
    ReceiverListHeavyClassesActivity.log.debug("ReceiverListHeavyClassesActivity", "didReceiveExchangeClassDefinitions: mRemoteDevice label = " + (activity.remoteDevice == null ? "" : activity.remoteDevice.getDisplayName()));
    ReceiverListHeavyClassesActivity.log.debug("ReceiverListHeavyClassesActivity", "didReceiveExchangeClassDefinitions: mRemoteDevice is declared android? " + (activity.remoteDevice == null ? false : activity.remoteDevice.isAndroid()));
    activity.updateFragment();
  }
}
