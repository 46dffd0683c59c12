/*
 * Leaves the splash screen for the given intent, but only if the splash is still visible. The
 * upgrade flag is reset first, either way. When visible, it starts the next activity, logs how
 * long the start call took, applies the fade transition and finishes the splash.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;

import com.zenlerio.jio.switchapp.R;

class SplashNextActivity
  implements Runnable
{
  final SplashActivity activity;
  final Intent intent;
  
  SplashNextActivity(SplashActivity activity, Intent intent)
  {
    this.activity = activity;
    this.intent = intent;
  }
  
  @Override
  public void run()
  {
    SplashActivity.logger.error("SplashActivity", "callNextActivity: mIsVisible? " + this.activity.isVisible);
    SplashActivity.logger.error("SplashActivity", "callNextActivity: sAppUpdateProcedureCalled? " + this.activity.upgradeProcedureCalled);
    // Reset before the visibility check, so it is cleared even when the next screen is not
    // started.
    this.activity.upgradeProcedureCalled = false;
    // If the splash is no longer visible, nothing is started and it stays open.
    if (this.activity.isVisible)
    {
      long startTime = System.currentTimeMillis();
      this.activity.startActivity(this.intent);
      // Measures only the startActivity call itself, in milliseconds.
      long elapsed = System.currentTimeMillis() - startTime;
      SplashActivity.logger.error("SplashActivity", "Time elapsed for startActivity-" + elapsed + ":" + startTime + ":" + System.currentTimeMillis());
      // Android applies this transition only right after startActivity or finish, so it must stay
      // next to those calls.
      this.activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      // Finishing removes the splash from the back stack, so Back does not return to it.
      this.activity.finish();
    }
  }
}
