package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.transfer.AppsListFragment;

/**
 * Puts a new apps list fragment into fragment_container, then turns off the please-wait state.
 */
class UpdateAppsListFragmentRunnable implements Runnable {

  /**
   * reference to activity
   */
  final JioAppsListActivity activity;

  /**
   * constructor
   * @param activity reference to activity
   */
  UpdateAppsListFragmentRunnable(JioAppsListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    // Set before createFragment so the setting is already in place when the fragment is
    // built.
    JioSwitchApplication.setUseDefaultSsl(activity.useDefaultSsl);
    AppsListFragment newFragment = activity.createFragment();
    android.support.v4.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
    android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    // Replace when the container already holds a fragment; otherwise call resetToStart on the new
    // one and add it.
    if (fragmentManager.findFragmentById(R.id.fragment_container) != null) {
      JioAppsListActivity.logger.debug("JioAppsListActivity", "crash updateAppsListFragment: replace fragment");
      fragmentTransaction.replace(R.id.fragment_container, newFragment);
    } else {
      JioAppsListActivity.logger.debug("JioAppsListActivity", "crash updateAppsListFragment: reset & add new fragment");
      newFragment.resetToStart();
      fragmentTransaction.add(R.id.fragment_container, newFragment);
    }
    // Commit the transaction
    fragmentTransaction.commit();

    // One timestamp is both logged and passed on, so the log line matches the call.
    long current = System.currentTimeMillis();
    JioAppsListActivity.logger.warn("JioAppsListActivity", "crash updateAppsListFragment: turnOffPleaseWait [" + current + "]");
    activity.turnOffPleaseWait(current);
  }
}
