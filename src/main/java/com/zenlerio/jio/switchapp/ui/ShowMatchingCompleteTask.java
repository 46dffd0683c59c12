/*
 * Runnable that replaces the picture matching screen with a completion fragment showing
 * matchCount, and adds that change to the back stack.
 */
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
    Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    PictureMatchingActivity.logger.debug("PictureMatchingActivity", "showMatchingCompleteScreen: fragment=" + fragment + ", isVisible? " + activity.isVisible + ", fragment.isResumed()? " + (fragment == null ? "-" : fragment.isResumed()));
    // The swap is skipped when the container holds no fragment or the activity is not visible. The
    // task does not retry later.
    if ((fragment != null) && (activity.isVisible))
    {
      // The second argument is true only when transferType is 0.
      PictureMatchingCompleteFragment completeFragment = PictureMatchingCompleteFragment.newInstance(matchCount, activity.transferType == 0);
      FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.fragment_container, completeFragment);
      // addToBackStack(null) lets the back button return to the fragment being replaced.
      transaction.addToBackStack(null);
      transaction.commit();
    }
  }
}
