package com.zenlerio.jio.switchapp.ui;

import android.view.View;

import com.zenlerio.jio.switchapp.R;

/**
 * Send button. Records the acceptance of the terms, then starts transfer 0 and records the
 * tracking event.
 */
class SendButtonClickListener implements View.OnClickListener {
    final StartActivity activity;

    SendButtonClickListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.acceptTnCs();
        StartActivity.access$1000(this.activity, 0);
        // Tracking happens after the transfer call, so it is recorded even if the transfer only
        // queues work.
        StartActivity.analyticsHelper.trackEvent(this.activity.getResources().getStringArray(R.array.hs_send_button), this.activity.getApplicationContext());
    }
}
