package com.zenlerio.jio.switchapp.ui;

import android.view.View;

class ConnectionTypeClickListener implements View.OnClickListener {
    final StartActivity activity;

    ConnectionTypeClickListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Pending actions are cleared first so they cannot run after action 1 starts.
        this.activity.cancelPendingActions();
        this.activity.performAction(1, null);
    }
}
