package com.zenlerio.jio.switchapp.ui;

import android.view.View;

class DrivePromotionCloseListener
  implements View.OnClickListener
{
  final JioDrivePromotionActivity activity;
  
  DrivePromotionCloseListener(JioDrivePromotionActivity paramJioDrivePromotionActivity)
  {
    activity = paramJioDrivePromotionActivity;
  }
  
  @Override
  public void onClick(View paramView)
  {
    // The close button only finishes this activity and does no other cleanup.
    activity.finish();
  }
}
