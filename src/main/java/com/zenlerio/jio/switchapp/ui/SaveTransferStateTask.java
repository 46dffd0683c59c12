/*
 * Runnable that saves the given class list to the transfer_state.v1 file through the activity,
 * then sets the resume-possible preference to true. It logs the elapsed nanoseconds since
 * startTimeNanos at each step.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.util.ArrayList;

class SaveTransferStateTask
  implements Runnable
{
  final BasePeerTransferActivity activity;
  final ArrayList classes;
  /**
   * Must come from System.nanoTime, or the logged durations mean nothing.
   */
  final long startTimeNanos;
  
  SaveTransferStateTask(BasePeerTransferActivity activity, ArrayList classes, long startTimeNanos)
  {
    this.activity = activity;
    this.classes = classes;
    this.startTimeNanos = startTimeNanos;
  }
  
  @Override
  public void run()
  {
    activity.saveObjToFile("transfer_state.v1", classes);
    BasePeerTransferActivity.LOGGER.warn(activity.logTag, "JioBasePeerTransferActivity.saveTransferState: saveObjToFile done after " + (System.nanoTime() - startTimeNanos) + " nSec");
    // The preference is set only after saveObjToFile returns, so it is never raised before the
    // save call finishes.
    JioSwitchApplication.setBooleanPreference("com.zenlerio.jio.jioswitch.resume_possible", true);
    BasePeerTransferActivity.LOGGER.debug(activity.logTag, "JioBasePeerTransferActivity.saveTransferState: DONE after " + (System.nanoTime() - startTimeNanos) + " nSec");
  }
}
