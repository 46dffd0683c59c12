/*
 * Runnable that calls loadData, then starts the given intent for a result with request code 0 and
 * a fade-in/fade-out transition.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;

import com.zenlerio.jio.switchapp.R;

class ShowNearByDevicesTask
  implements Runnable
{
  final JioNearByDevicesActivity activity;
  final Intent intent;
  
  ShowNearByDevicesTask(JioNearByDevicesActivity activity, Intent intent)
  {
    this.activity = activity;
    this.intent = intent;
  }
  
  @Override
  public void run()
  {
    activity.loadData();
    activity.startActivityForResult(intent, 0);
    // overridePendingTransition has to come right after the start call to affect this transition.
    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }
}
