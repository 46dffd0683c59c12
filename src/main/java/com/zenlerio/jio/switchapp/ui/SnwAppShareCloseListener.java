/*
 * Click listener that stops the app-sharing hotspot through the activity's static share server,
 * then finishes the activity, in that order.
 */
package com.zenlerio.jio.switchapp.ui;

import android.view.View;

class SnwAppShareCloseListener
  implements View.OnClickListener
{
  final JioSnwAppShareActivity activity;
  
  SnwAppShareCloseListener(JioSnwAppShareActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View v)
  {
    JioSnwAppShareActivity.shareServer.stopAppSharingHotSpot();
    activity.finish();
  }
}
