/*
 * Runnable that only calls updateUiForTransferBreak on the heavy-class receiver activity.
 */
package com.zenlerio.jio.switchapp.ui;

class ReceiverRefreshTask
  implements Runnable
{
  final ReceiverListHeavyClassesActivity activity;
  
  ReceiverRefreshTask(ReceiverListHeavyClassesActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    activity.updateUiForTransferBreak();
  }
}
