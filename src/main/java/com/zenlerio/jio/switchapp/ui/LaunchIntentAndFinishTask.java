/*
 * Starts the intent captured at construction with a fade-in and fade-out transition, then finishes
 * the Wi-Fi connection activity so that it is removed from the back stack.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.Intent;

import com.zenlerio.jio.switchapp.R;

class LaunchIntentAndFinishTask implements Runnable {
    final WifiConnectionActivity activity;
    final Intent intent;

    LaunchIntentAndFinishTask(WifiConnectionActivity activity, Intent intent) {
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
