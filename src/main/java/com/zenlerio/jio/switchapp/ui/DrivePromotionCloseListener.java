/*
 * Click listener that finishes its activity on any click, whichever view was tapped.
 */
package com.zenlerio.jio.switchapp.ui;

import android.view.View;

class DrivePromotionCloseListener
  implements View.OnClickListener
{
  final JioDrivePromotionActivity activity;
  
  DrivePromotionCloseListener(JioDrivePromotionActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View v)
  {
    activity.finish();
  }
}
