package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;

import com.zenlerio.jio.switchapp.R;

/**
 * Starts the given intent for a result; the reply comes back under request code 2.
 */
class StartActivityRunnable implements Runnable {

  /**
   * reference to activity
   */
  final JioAppsListActivity activity;
  final Intent intent;

  /**
   * constructor
   * @param activity reference to activity
   * @param intent intent of the activity to start
   */
  StartActivityRunnable(JioAppsListActivity activity, Intent intent) {
    this.activity = activity;
    this.intent = intent;
  }

  @Override
  public void run() {
    activity.startActivityForResult(intent, 2);
    // Must follow the start call, because the override applies to the transition just requested.
    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }

}
