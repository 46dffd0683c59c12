/*
 * Drives the heavy-class send one data class per message on the handler's looper. arg1 equal to 3
 * asks for a cancel and arg2 equal to 1 asks for a start, with what as an index into the key set
 * of the shared transferManagers map. The cancel is handled before the start, so one message can
 * stop the current class and begin another. currentManager is the only state kept between
 * messages. The listener and the replication client's current data type follow whichever manager
 * is transferring. Classes that are not selected or have nothing left are reported straight back
 * through transferCompleteForDataClass.
 */
package com.zenlerio.jio.switchapp.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.managers.DataManager;
import com.zenlerio.jio.jiocore.managers.DataManagerListener;

import java.util.Arrays;

class SenderHeavyHandler
  extends Handler
{
  /**
   * Manager of the class started most recently. A cancel does not null it, so getTransferStatus
   * can still read its status afterwards.
   */
  protected DataManager currentManager;
  final SenderTransferHeavyClassesActivity activity;
  /**
   * Attached to a manager only while that manager transfers and detached with setListener(null) on
   * cancel or on the next start.
   */
  protected DataManagerListener listener;
  
  public SenderHeavyHandler(SenderTransferHeavyClassesActivity activity, Looper looper, DataManagerListener listener)
  {
    // Messages are handled on this looper's thread, so every step below, transferItems included,
    // runs there and not on the sender's thread.
    super(looper);
    this.activity = activity;
    this.listener = listener;
    SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler: mListener=" + this.listener);
  }
  
  @Override
  public void handleMessage(Message msg)
  {
    SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: msg.what=" + msg.what + ", msg.arg1=" + msg.arg1 + ", msg.arg2=" + msg.arg2);
    JioReplicationClient replicationClient = JioReplicationClient.getInstance();
    // On the cancel path the manager is stopped and its listener removed, then the client's
    // pending file requests are cancelled and its data type cleared last.
    if (msg.arg1 == 3)
    {
      SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: CANCEL " + this.currentManager);
      if (this.currentManager != null)
      {
        this.currentManager.cancelTransfer2();
        SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: set listener to NULL for " + this.currentManager);
        this.currentManager.setListener(null);
        SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: transfer cancelled for " + this.currentManager + "? transfer status = " + this.currentManager.transferStatus);
        replicationClient.cancelFileRequests();
        SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: file transfers cancelled? " + this.currentManager.transferStatus);
        replicationClient.clearCurrentDataType(this.currentManager.getDataType());
      }
    }
    // The start path needs both arg2 equal to 1 and a non-null transferManagers; otherwise the
    // message does nothing beyond any cancel above.
    if ((msg.arg2 == 1) && (BasePeerTransferActivity.transferManagers != null))
    {
      SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: START mActiveDataManager=" + this.currentManager);
      // The previous manager is detached before the next one is chosen, so at most one manager
      // holds the listener through this handler.
      if (this.currentManager != null)
      {
        this.currentManager.setListener(null);
        replicationClient.clearCurrentDataType(this.currentManager.getDataType());
      }
      SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: sSelectedManagers=" + BasePeerTransferActivity.selectedManagers);
      // The index in msg.what follows the iteration order of the map's key set; for example, what
      // 2 selects the third key.
      Object[] dataTypes = BasePeerTransferActivity.transferManagers.keySet().toArray();
      SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: available dataTypes=" + Arrays.deepToString(dataTypes));
      // An index past the end is only logged; transferCompleteForDataClass is not called for it.
      if (msg.what < dataTypes.length)
      {
        // Keys are cast to Integer, so the map must be keyed by boxed ints or this cast throws.
        int dataType = ((Integer)dataTypes[msg.what]).intValue();
        SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: index=" + msg.what + ", dataType=" + dataType);
        if (BasePeerTransferActivity.selectedManagers.get(dataType))
        {
          this.currentManager = BasePeerTransferActivity.transferManagers.get(dataType);
          SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: mDataManager = " + this.currentManager);
          SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: transferred " + this.currentManager.itemsTransferred + "/" + this.currentManager.classItemsTotal + " items in this class");
          // isTransferring is set even when the class is reported complete at once in the else
          // branch below.
          this.activity.isTransferring = true;
          // Example: classItemsTotal 0, or 10 of 10 items already sent, goes to the completion
          // branch; 4 of 10 starts a transfer.
          if ((this.currentManager.classItemsTotal != 0) && (this.currentManager.itemsTransferred != this.currentManager.classItemsTotal))
          {
            this.currentManager.setListener(this.listener);
            replicationClient.setCurrentDataType(this.currentManager.getDataType());
            SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: transfer to start for " + this.currentManager);
            this.currentManager.transferItems();
            SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: transfer started for " + this.currentManager);
            SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: transfer finished? " + this.currentManager.isReady());
            // If the manager reports ready as soon as transferItems returns, only the data type is
            // cleared here; the listener stays attached until the next cancel or start.
            if (this.currentManager.isReady())
            {
              SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: transfer done for " + this.currentManager + "? transfer status = " + this.currentManager.transferStatus + ", remove listener?");
              replicationClient.clearCurrentDataType(this.currentManager.getDataType());
            }
          }
          else
          {
            SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: transferCompleteForDataClass " + dataType);
            this.activity.transferCompleteForDataClass(dataType, 0);
          }
        }
        else
        {
          SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage() dataType: " + dataType + " not selected - mark transfer as complete");
          // An unselected class is reported complete with the same call as a class with nothing
          // left to send.
          this.activity.transferCompleteForDataClass(dataType, 0);
        }
      }
      else
      {
        SenderTransferHeavyClassesActivity.LOGGER.error("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage: PROBLEM we don't have this dataType!!");
        SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage() dataType:" + msg.what);
        SenderTransferHeavyClassesActivity.LOGGER.debug("SenderTransferHeavyClassesActivity", "SendingHandler.handleMessage() dataTypes:" + Arrays.deepToString(dataTypes));
      }
    }
  }
  
  /**
   * Returns -1 before any class has been started; after that it returns the last started manager's
   * status, even after a cancel.
   */
  public int getTransferStatus()
  {
    if (this.currentManager != null) {
      return this.currentManager.transferStatus;
    }
    return -1;
  }
}
