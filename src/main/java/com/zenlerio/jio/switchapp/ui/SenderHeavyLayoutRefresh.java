package com.zenlerio.jio.switchapp.ui;

/**
 * Wraps updateUiForTransferBreak in a Runnable so it can be posted and run later.
 */
class SenderHeavyLayoutRefresh
  implements Runnable
{
  final SenderTransferHeavyClassesActivity activity;
  
  SenderHeavyLayoutRefresh(SenderTransferHeavyClassesActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    this.activity.updateUiForTransferBreak();
  }
}
