/*
 * Reports progress for one item count within the current light class. The activity's item count is
 * updated first, then progress goes to the fragment when it exists and the activity is visible, or
 * to a notification otherwise. The counts are added to the activity's totals last. Progress is the
 * sum of totalItemsTransferred and itemsTransferredInClass against totalItemsToTransfer.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassTransferFragment;

class SenderLightProgressUpdater
  implements Runnable
{
  final SenderTransferLightClassesActivity activity;
  /**
   * Item count for this update; also passed to refreshItem, updateItemCount and addCounts.
   */
  final int count;
  /**
   * Passed unchanged to updateItemCount and addCounts.
   */
  final int limit;
  
  SenderLightProgressUpdater(SenderTransferLightClassesActivity activity, int count, int limit)
  {
    this.activity = activity;
    this.count = count;
    this.limit = limit;
  }
  
  @Override
  public void run()
  {
    // Order matters: updateItemCount first, then the fragment or notification, then
    // addCounts.
    this.activity.updateItemCount(this.count, this.limit);
    DataClassTransferFragment fragment = (DataClassTransferFragment)this.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    SenderTransferLightClassesActivity.LOGGER.debug("SenderTransferLightClassesActivity", "transferClassProgress: fragment is resumed? " + (fragment == null ? "-" : (Object)Boolean.valueOf(fragment.isResumed())) + ", mIsVisible? " + this.activity.isVisible);
    if ((fragment != null) && (this.activity.isVisible))
    {
      // Progress adds the finished classes' total to the count within the current class, so it is
      // read before addCounts runs below.
      fragment.updateProgress(this.activity.totalItemsTransferred + this.activity.itemsTransferredInClass, this.activity.totalItemsToTransfer);
      fragment.refreshItem(this.count);
    }
    else
    {
      // progress is shown in the notification while the fragment is not on screen
      int percent = this.activity.totalItemsToTransfer == 0 ? 0 : (int)((this.activity.totalItemsTransferred + this.activity.itemsTransferredInClass) * 100.0D / this.activity.totalItemsToTransfer);
      // Example for the percent above: 30 finished plus 5 in class out of 140 gives 25. A zero
      // total gives 0 and avoids the division. The bar has a fixed maximum of 100 and is
      // determinate.
      this.activity.notificationBuilder.setProgress(100, percent, false);
      // Id 3 is reused, so each update replaces the previous progress notification.
      this.activity.notificationManager.notify(3, this.activity.notificationBuilder.build());
    }
    this.activity.addCounts(this.count, this.limit);
  }
}
