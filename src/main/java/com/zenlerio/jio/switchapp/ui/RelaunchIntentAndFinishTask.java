/*
 * Opens the given intent with fade animations and then finishes the Wi-Fi connection activity.
 * overridePendingTransition is called right after startActivity so that the fade applies to this
 * launch.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;

import com.zenlerio.jio.switchapp.R;

class RelaunchIntentAndFinishTask implements Runnable {
    final WifiConnectionActivity activity;
    final Intent intent;

    RelaunchIntentAndFinishTask(WifiConnectionActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        this.activity.startActivity(this.intent);
        this.activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        this.activity.finish();
    }
}
