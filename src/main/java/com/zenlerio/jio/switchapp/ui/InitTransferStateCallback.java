package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.jiocore.managers.TransferProgressListener;
import com.zenlerio.jio.switchapp.model.DataClassInfo;

class InitTransferStateCallback
  implements TransferProgressListener
{
  final BasePeerTransferActivity activity;
  
  InitTransferStateCallback(BasePeerTransferActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Resets the dataClasses entry at index datatype to zero sent, with count items and total bytes as
   * its totals.
   */
  @Override
  public void initItemCount(int datatype, int count, long total)
  {
    DataClassInfo info = BasePeerTransferActivity.dataClasses.get(datatype);
    BasePeerTransferActivity.LOGGER.info(activity.logTag, "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync: info=" + info);
    // An index with no info entry is still logged and notified, but adds nothing to the totals.
    if (info != null)
    {
      info.setItemsSent(0);
      info.setItemsTotal(count);
      info.setBytesSent(0L);
      info.setBytesTotal(total);
      // An unsupported class keeps its own counts but is left out of the activity totals. For
      // example, 40 items here add 0 to totalItemsToTransfer.
      if (info.isSupported())
      {
        activity.addTotalItems(count);
        activity.addTotalBytes(total);
      }
    }
    BasePeerTransferActivity.LOGGER.debug(activity.logTag, "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync[" + datatype + "]" + " items = " + count + ", total items = " + activity.totalItemsToTransfer);
    BasePeerTransferActivity.LOGGER.debug(activity.logTag, "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync[" + datatype + "] bytes = " + total + ", total bytes = " + activity.totalBytesToTransfer);
    activity.signalClassInitCompleted(datatype);
  }
}
