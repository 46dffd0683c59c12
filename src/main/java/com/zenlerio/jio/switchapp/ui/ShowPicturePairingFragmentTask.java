/*
 * Runnable that replaces the picture pairing screen with a completion fragment. The fragment is
 * built from the peer device's display name, the activity's pairing mode and pairingResult, and
 * the change goes on the back stack.
 */
package com.zenlerio.jio.switchapp.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.PicturePairingCompleteFragment;

class ShowPicturePairingFragmentTask
  implements Runnable
{
  final JioPicturePairingActivity activity;
  final int pairingResult;
  
  ShowPicturePairingFragmentTask(JioPicturePairingActivity activity, int pairingResult)
  {
    this.activity = activity;
    this.pairingResult = pairingResult;
  }
  
  @Override
  public void run()
  {
    Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    // The log line checks for a null fragment before calling isResumed, so it is safe to run
    // before the visibility test.
    JioPicturePairingActivity.logger.warn("JioPicturePairingActivity", "picturePairingVerified: fragment=" + fragment + ", fragment is resumed? " + (fragment == null ? "-" : fragment.isResumed()) + ", activity is visisble? " + activity.isVisible);
    // Only swap in the completion screen while the activity is showing a fragment
    if ((fragment != null) && (activity.isVisible))
    {
      // peerDevice must be non-null here, or getDisplayName throws a NullPointerException.
      PicturePairingCompleteFragment completeFragment = PicturePairingCompleteFragment.newInstance(activity.peerDevice.getDisplayName(), activity.pairingMode, pairingResult);
      FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.fragment_container, completeFragment);
      // addToBackStack(null) keeps the replaced fragment reachable through the back button. If the
      // condition above fails, the pairing result is simply not shown.
      transaction.addToBackStack(null);
      transaction.commit();
    }
  }
}
