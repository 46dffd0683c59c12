package com.zenlerio.jio.switchapp.ui;

import android.view.View;

class ConnectionTypeClickListener implements View.OnClickListener {
    final StartActivity activity;

    ConnectionTypeClickListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The terms acceptance is recorded before the apps list (1 = transferred apps) opens.
        this.activity.acceptTnCs();
        StartActivity.access$1100(this.activity, 1, null);
    }
}
