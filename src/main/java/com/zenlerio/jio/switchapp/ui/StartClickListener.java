package com.zenlerio.jio.switchapp.ui;

import android.view.View;

class StartClickListener
  implements View.OnClickListener
{
  final StartActivity activity;
  
  StartClickListener(StartActivity paramStartActivity)
  {
    this.activity = paramStartActivity;
  }
  
  @Override
  public void onClick(View paramView)
  {
    // Nothing from validateStart gates the next step; proceedToNextScreen follows unless it
    // throws.
    this.activity.validateStart();
    this.activity.proceedToNextScreen();
  }
}
