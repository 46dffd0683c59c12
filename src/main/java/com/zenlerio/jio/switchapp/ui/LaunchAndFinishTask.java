/*
 * Opens the activity's nextActivityIntent with a fade transition and then finishes the Wi-Fi
 * connection screen. The intent is read when the task runs, not when it is built.
 */
package com.zenlerio.jio.switchapp.ui;

import com.zenlerio.jio.switchapp.R;

class LaunchAndFinishTask implements Runnable {
    final WifiConnectionActivity activity;

    LaunchAndFinishTask(WifiConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.startActivity(this.activity.nextActivityIntent);
        this.activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        this.activity.finish();
    }
}
