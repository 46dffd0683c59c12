/*
 * Runnable that calls delete on the content resolver for the SMS conversations URI with id -1 and
 * no selection. It logs before the call and again after it with the returned row count.
 */
package com.zenlerio.jio.switchapp.ui;

import android.net.Uri;

class ResetDefaultMessagingAppTask
  implements Runnable
{
  final BasePeerTransferActivity activity;
  
  ResetDefaultMessagingAppTask(BasePeerTransferActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    BasePeerTransferActivity.LOGGER.warn(activity.logTag, "resetDefaultMessagingApp: call getContentResolver().delete");
    // delete blocks the thread running this task and returns how many rows it removed.
    int deletedRows = activity.getContentResolver().delete(Uri.parse("content://sms/conversations/-1"), null, null);
    BasePeerTransferActivity.LOGGER.warn(activity.logTag, "resetDefaultMessagingApp: called getContentResolver().delete, deleted " + deletedRows + " rows");
  }
}
