/*
 * Sends every selected light data class in sequence on an AsyncTask worker thread, in the
 * iteration order of the shared transferManagers map. One listener is handed to each manager while
 * it transfers. currentManager is shared between the background loop, stopTransfers and the
 * main-thread callbacks. When the loop ends, Android runs exactly one of onPostExecute and
 * onCancelled on the main thread. finishTransfer updates the UI and resumes discovery, while
 * handleCancel only detaches the last manager.
 */
package com.zenlerio.jio.switchapp.ui;

import android.os.AsyncTask;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.managers.DataManager;
import com.zenlerio.jio.jiocore.managers.DataManagerListener;

import java.util.Collection;

class SenderLightTransferTask
  extends AsyncTask<DataManagerListener, Void, Void>
{
  /**
   * Manager transferring right now, or the last one used. stopTransfers reads it from whatever
   * thread calls it.
   */
  public DataManager currentManager;
  final SenderTransferLightClassesActivity activity;
  
  /**
   * Runs on the AsyncTask worker thread.
   */
  @Override
  protected Void doInBackground(DataManagerListener... listeners)
  {
    // Only listeners[0] is used. Calling execute with no listener makes that access throw; the
    // exception is caught and logged in transferData.
    return transferData(listeners);
  }
  
  /**
   * Android calls this instead of onPostExecute once cancel() has been called, so handleCancel and
   * finishTransfer never both run for one task.
   */
  @Override
  protected void onCancelled(Void result)
  {
    handleCancel(result);
  }
  
  @Override
  protected void onPostExecute(Void result)
  {
    finishTransfer(result);
  }
  
  /**
   * Only the current manager is cancelled; the task itself is not cancelled and isTransferring is
   * untouched, so the loop can move on to the next selected class after transferItems returns.
   */
  public void stopTransfers()
  {
    SenderTransferLightClassesActivity.LOGGER.info("SenderTransferLightClassesActivity", "TransferTask.stopTransfers mCurrentDataManager=" + this.currentManager + ", mIsTransferring? " + this.activity.isTransferring);
    if (this.currentManager != null) {
      this.currentManager.cancelTransfer2();
    }
  }
  
  public SenderLightTransferTask(SenderTransferLightClassesActivity activity)
  {
    super();
    this.activity = activity;
    SenderTransferLightClassesActivity.LOGGER.info("SenderTransferLightClassesActivity", "TransferTask");
  }
  
  protected Void transferData(DataManagerListener... listeners)
  {
    SenderTransferLightClassesActivity.LOGGER.info("SenderTransferLightClassesActivity", "TransferTask.doInBackground: mDataManager=" + this.currentManager + ", mIsTransferring? " + this.activity.isTransferring);
    try
    {
      SenderTransferLightClassesActivity.LOGGER.debug("SenderTransferLightClassesActivity", "TransferTask.doInBackground: sSelectedManagers=" + BasePeerTransferActivity.selectedManagers);
      // With no selected classes nothing is sent, but null is still returned, so onPostExecute
      // runs as usual.
      if ((BasePeerTransferActivity.selectedManagers != null) && (!BasePeerTransferActivity.selectedManagers.isEmpty()))
      {
        // Reset to 0 at the start of each run; this task does not advance it.
        this.activity.currentDataClassIndex = 0;
        SenderTransferLightClassesActivity.LOGGER.debug("SenderTransferLightClassesActivity", "TransferTask.doInBackground: sTransferManagers=" + BasePeerTransferActivity.transferManagers);
        if (BasePeerTransferActivity.transferManagers != null)
        {
          DataManagerListener listener = listeners[0];
          Collection managers = BasePeerTransferActivity.transferManagers.values();
          SenderTransferLightClassesActivity.LOGGER.debug("SenderTransferLightClassesActivity", "TransferTask.doInBackground: transferManagers=" + managers);
          if (managers != null)
          {
            JioReplicationClient replicationClient = JioReplicationClient.getInstance();
            // Each manager's transferItems runs on this worker thread, one class after another.
            for (DataManager manager : (Collection<DataManager>)managers)
            {
              // Checked before each class, so a cancel or a cleared isTransferring takes effect
              // only between classes. isTransferring must already be true before execute, or
              // nothing is sent.
              if ((!isCancelled()) && (this.activity.isTransferring))
              {
                int dataType = manager.getDataType();
                SenderTransferLightClassesActivity.LOGGER.debug("SenderTransferLightClassesActivity", "TransferTask.doInBackground: dataType=" + dataType);
                // Unselected classes are skipped without changing currentManager or the client's
                // data type.
                if (BasePeerTransferActivity.selectedManagers.get(dataType))
                {
                  SenderTransferLightClassesActivity.LOGGER.debug("SenderTransferLightClassesActivity", "TransferTask.doInBackground: dataManager=" + manager);
                  replicationClient.setCurrentDataType(dataType);
                  // The previous manager is detached before the next is attached, so only one
                  // manager holds the listener at a time.
                  if (this.currentManager != null) {
                    this.currentManager.setListener(null);
                  }
                  this.currentManager = manager;
                  this.currentManager.setListener(listener);
                  this.currentManager.transferItems();
                  SenderTransferLightClassesActivity.LOGGER.debug("SenderTransferLightClassesActivity", "TransferTask.doInBackground: done with classType=" + this.currentManager.getDataType());
                }
                continue;
              }
              SenderTransferLightClassesActivity.LOGGER.info("SenderTransferLightClassesActivity", "TransferTask.doInBackground: cancelled");
              return null;
            }
          }
        }
      }
      else
      {
        SenderTransferLightClassesActivity.LOGGER.info("SenderTransferLightClassesActivity", "TransferTask.doInBackground: there are no selected data classes");
      }
    }
    catch (Exception e)
    {
      // Any exception ends the loop here; null is still returned, so onPostExecute runs unless the
      // task was cancelled.
      SenderTransferLightClassesActivity.LOGGER.error("SenderTransferLightClassesActivity", "TransferTask.doInBackground: Problem signaling transfer start: " + e.toString());
    }
    return null;
  }
  
  /**
   * Runs on the main thread after a normal finish, including an early return because
   * isTransferring was false.
   */
  protected void finishTransfer(Void result)
  {
    SenderTransferLightClassesActivity.LOGGER.info("SenderTransferLightClassesActivity", "TransferTask.onPostExecute");
    // Cleared before the UI update and resumeDiscovery, so both see the transfer as over.
    this.activity.isTransferring = false;
    this.activity.updateUiForTransferCompleted();
    this.activity.resumeDiscovery();
    SenderTransferLightClassesActivity.LOGGER.debug("SenderTransferLightClassesActivity", "TransferTask.onPostExecute: mCurrentDataManager=" + this.currentManager + ", mIsTransferring? " + this.activity.isTransferring);
    // The last manager used is detached here; earlier ones were detached in the loop. It stays
    // referenced in currentManager.
    if (this.currentManager != null)
    {
      this.currentManager.setListener(null);
      JioReplicationClient.getInstance().clearCurrentDataType(this.currentManager.getDataType());
    }
    SenderTransferLightClassesActivity.LOGGER.debug("SenderTransferLightClassesActivity", "TransferTask.onPostExecute: DONE mCurrentDataManager=" + this.currentManager + ", mIsTransferring? " + this.activity.isTransferring);
  }
  
  /**
   * Unlike finishTransfer, this does not update the UI or resume discovery.
   */
  protected void handleCancel(Void result)
  {
    SenderTransferLightClassesActivity.LOGGER.info("SenderTransferLightClassesActivity", "TransferTask.onCancelled: mCurrentDataManager=" + this.currentManager + ", mIsTransferring? " + this.activity.isTransferring);
    this.activity.isTransferring = false;
    if (this.currentManager != null)
    {
      this.currentManager.setListener(null);
      JioReplicationClient.getInstance().clearCurrentDataType(this.currentManager.getDataType());
    }
    SenderTransferLightClassesActivity.LOGGER.debug("SenderTransferLightClassesActivity", "TransferTask.onCancelled: DONE mDataManager=" + this.currentManager + ", mIsTransferring? " + this.activity.isTransferring);
  }
}
