/*
 * When the light-class send ends, this pushes the final item totals to the fragment in
 * fragment_container and switches it to the completed state. The fragment's button is enabled only
 * in the case checked below. Without a fragment it does nothing.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.DataClassTransferFragment;

class SenderLightRefreshFragment
  implements Runnable
{
  final SenderTransferLightClassesActivity activity;
  
  SenderLightRefreshFragment(SenderTransferLightClassesActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    DataClassTransferFragment fragment = (DataClassTransferFragment)this.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    if (fragment != null)
    {
      // Uses only totalItemsTransferred, with no in-class count added, unlike the progress
      // updater.
      fragment.updateProgress(this.activity.totalItemsTransferred, this.activity.totalItemsToTransfer);
      fragment.showTransferComplete();
      // The button is enabled only when selectedManagers exists and data type 8 is not selected;
      // otherwise it is left as it was.
      if ((BasePeerTransferActivity.selectedManagers != null) && (!BasePeerTransferActivity.selectedManagers.get(8))) {
        fragment.enableButton();
      }
    }
  }
}
