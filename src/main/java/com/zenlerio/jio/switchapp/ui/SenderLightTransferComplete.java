/*
 * Enables the button on the fragment in fragment_container once the peer reports the transfer
 * complete. The lookup result is logged, and without a fragment nothing changes.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassTransferFragment;

class SenderLightTransferComplete
  implements Runnable
{
  final SenderTransferLightClassesActivity activity;
  
  SenderLightTransferComplete(SenderTransferLightClassesActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    DataClassTransferFragment fragment = (DataClassTransferFragment)this.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    SenderTransferLightClassesActivity.LOGGER.debug("SenderTransferLightClassesActivity", "didReceiveTransferComplete: fragment? " + fragment);
    if (fragment != null)
    {
      SenderTransferLightClassesActivity.LOGGER.debug("SenderTransferLightClassesActivity", "didReceiveTransferComplete: enable button");
      // Only the button is touched here; progress and the completed state are shown by other
      // runnables.
      fragment.enableButton();
    }
  }
}
