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
    DataClassInfo localDataClassInfo = BasePeerTransferActivity.dataClasses.get(datatype);
    BasePeerTransferActivity.LOGGER.info(activity.logTag, "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync: info=" + localDataClassInfo);
    // An index with no info entry is still logged and notified, but adds nothing to the totals.
    if (localDataClassInfo != null)
    {
      localDataClassInfo.setItemsSent(0);
      localDataClassInfo.setItemsTotal(count);
      localDataClassInfo.setBytesSent(0L);
      localDataClassInfo.setBytesTotal(total);
      // An unsupported class keeps its own counts but is left out of the activity totals. For
      // example, 40 items here add 0 to totalItemsToTransfer.
      if (localDataClassInfo.isSupported())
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
