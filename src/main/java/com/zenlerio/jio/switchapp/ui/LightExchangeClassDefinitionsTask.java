/*
 * Runnable run on the light-class receiver screen once class definitions arrive. It shows a
 * please-wait screen unless the heavy data screen is up, then updates the supported local data
 * classes and stores the remote peer device. Last, it turns the wait screen off and rebuilds the
 * fragment.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.jiocore.JioClassDefinitions;

class LightExchangeClassDefinitionsTask
  implements Runnable
{
  final ReceiverListLightClassesActivity activity;
  
  LightExchangeClassDefinitionsTask(ReceiverListLightClassesActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    // The wait screen is skipped while the heavy data screen is showing, so the two screens never
    // stack.
    if (!activity.showingHeavyDataScreen) {
      activity.showPleaseWaitScreen(true, System.currentTimeMillis());
    }
    ReceiverListLightClassesActivity.log.warn("ReceiverListLightClassesActivity", "didReceiveExchangeClassDefinitions: classDefs.isConfiguredWithLightClasses? " + JioClassDefinitions.getInstance().isLight());
    activity.updateSupportedLocalDataClasses();
    activity.remoteDevice = JioClassDefinitions.getInstance().getRemotePeerDevice();
    long time = System.currentTimeMillis();
    ReceiverListLightClassesActivity.log.warn("ReceiverListLightClassesActivity", "didReceiveExchangeClassDefinitions: turnOffPleaseWait [" + time + "]");
    // turnOffPleaseWait gets a fresh timestamp taken after the updates, not the one passed to
    // showPleaseWaitScreen.
    activity.turnOffPleaseWait(time);
    ReceiverListLightClassesActivity.log.warn("ReceiverListLightClassesActivity", "didReceiveExchangeClassDefinitions: updateFragment");
    activity.updateFragment();
  }
}
