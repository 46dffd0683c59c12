package com.zenlerio.jio.switchapp.ui;

import android.view.View;

class StartClickListener
  implements View.OnClickListener
{
  final StartActivity activity;
  
  StartClickListener(StartActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View v)
  {
    // The screen is hidden for good (stored preference), then hidden now.
    this.activity.hideLyfDialogForever();
    this.activity.hideLyfScreen();
  }
}
