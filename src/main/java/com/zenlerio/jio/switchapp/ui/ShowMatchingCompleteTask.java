package com.zenlerio.jio.switchapp.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.PictureMatchingCompleteFragment;

class ShowMatchingCompleteTask
  implements Runnable
{
  final PictureMatchingActivity activity;
  final int matchCount;
  
  ShowMatchingCompleteTask(PictureMatchingActivity activity, int matchCount)
  {
    this.activity = activity;
    this.matchCount = matchCount;
  }
  
  @Override
  public void run()
  {
    Fragment localFragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    PictureMatchingActivity.logger.debug("PictureMatchingActivity", "showMatchingCompleteScreen: fragment=" + localFragment + ", isVisible? " + activity.isVisible + ", fragment.isResumed()? " + (localFragment == null ? "-" : localFragment.isResumed()));
    // Skips the swap when the container holds no fragment or the activity is not visible.
    if ((localFragment != null) && (activity.isVisible))
    {
      // Mode 0 passes true as the flag. Any other mode passes false.
      PictureMatchingCompleteFragment localPictureMatchingCompleteFragment = PictureMatchingCompleteFragment.newInstance(matchCount, activity.transferType == 0);
      FragmentTransaction localTransaction = activity.getSupportFragmentManager().beginTransaction();
      localTransaction.replace(R.id.fragment_container, localPictureMatchingCompleteFragment);
      // The back stack entry lets Back return to the fragment this one replaces.
      localTransaction.addToBackStack(null);
      localTransaction.commit();
    }
  }
}
