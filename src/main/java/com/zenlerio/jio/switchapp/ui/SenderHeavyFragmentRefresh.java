package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassTransferFragment;

/**
 * Posts the activity's overall byte totals to the fragment in fragment_container. The cast assumes that
 * slot holds a DataClassTransferFragment; any other fragment type throws ClassCastException.
 */
class SenderHeavyFragmentRefresh
  implements Runnable
{
  final SenderTransferHeavyClassesActivity activity;
  
  SenderHeavyFragmentRefresh(SenderTransferHeavyClassesActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    DataClassTransferFragment fragment = (DataClassTransferFragment)this.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    // With no fragment in the container nothing is updated; the counts stay on the activity.
    if (fragment != null) {
      fragment.updateProgress(this.activity.totalBytesTransferred, this.activity.totalBytesToTransfer);
    }
  }
}
