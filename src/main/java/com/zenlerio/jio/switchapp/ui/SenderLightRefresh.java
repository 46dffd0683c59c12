package com.zenlerio.jio.switchapp.ui;

/**
 * Wraps updateUiForTransferBreak in a Runnable so it can be posted and run later.
 */
class SenderLightRefresh
  implements Runnable
{
  final SenderTransferLightClassesActivity activity;
  
  SenderLightRefresh(SenderTransferLightClassesActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    this.activity.updateUiForTransferBreak();
  }
}
