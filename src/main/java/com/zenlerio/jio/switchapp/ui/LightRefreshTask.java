/*
 * Runnable that only calls updateUiForTransferBreak on the light-class receiver activity.
 */
package com.zenlerio.jio.switchapp.ui;

class LightRefreshTask
  implements Runnable
{
  final ReceiverListLightClassesActivity activity;
  
  LightRefreshTask(ReceiverListLightClassesActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    activity.updateUiForTransferBreak();
  }
}
