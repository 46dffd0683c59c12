/*
 * Opens the share intent when its view is tapped and records an analytics event for the share
 * button.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;
import android.view.View;

import com.zenlerio.jio.switchapp.R;

class StartShareClickListener
  implements View.OnClickListener
{
  final StartActivity activity;
  final Intent intent;
  
  StartShareClickListener(StartActivity activity, Intent intent)
  {
    this.activity = activity;
    this.intent = intent;
  }
  
  @Override
  public void onClick(View v)
  {
    this.activity.startActivity(this.intent);
    // The event is tracked after startActivity returns, using the hs_share_button string array as
    // its labels.
    StartActivity.analyticsHelper.trackEvent(this.activity.getResources().getStringArray(R.array.hs_share_button), this.activity.getApplicationContext());
  }
}
