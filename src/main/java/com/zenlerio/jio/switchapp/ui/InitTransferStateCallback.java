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
   * Resets the class at index paramInt1 to zero sent, with paramInt2 items and paramLong bytes as
   * its totals.
   */
  @Override
  public void initItemCount(int paramInt1, int paramInt2, long paramLong)
  {
    DataClassInfo localDataClassInfo = BasePeerTransferActivity.dataClasses.get(paramInt1);
    BasePeerTransferActivity.LOGGER.info(activity.logTag, "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync: info=" + localDataClassInfo);
    // An index with no info entry is still logged and notified, but adds nothing to the totals.
    if (localDataClassInfo != null)
    {
      localDataClassInfo.setItemsSent(0);
      localDataClassInfo.setItemsTotal(paramInt2);
      localDataClassInfo.setBytesSent(0L);
      localDataClassInfo.setBytesTotal(paramLong);
      // An unsupported class keeps its own counts but is left out of the activity totals. For
      // example, 40 items here add 0 to totalItemsToTransfer.
      if (localDataClassInfo.isSupported())
      {
        activity.addTotalItems(paramInt2);
        activity.addTotalBytes(paramLong);
      }
    }
    BasePeerTransferActivity.LOGGER.debug(activity.logTag, "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync[" + paramInt1 + "]" + " items = " + paramInt2 + ", total items = " + activity.totalItemsToTransfer);
    BasePeerTransferActivity.LOGGER.debug(activity.logTag, "JioBasePeerTransferActivity.initTransferState: manager.initItemCountAsync[" + paramInt1 + "] bytes = " + paramLong + ", total bytes = " + activity.totalBytesToTransfer);
    activity.signalClassInitCompleted(paramInt1);
  }
}
