package com.zenlerio.jio.switchapp.ui;

import android.view.View;

import com.zenlerio.jio.switchapp.R;

/**
 * Receive button. Unlike send, the start log is requested before the terms acceptance is
 * recorded.
 */
class ReceiveButtonClickListener implements View.OnClickListener {
    final StartActivity activity;

    ReceiveButtonClickListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.logTransferStart();
        this.activity.acceptTnCs();
        // Transfer 1 is the receive counterpart of transfer 0 in SendButtonClickListener.
        StartActivity.access$1000(this.activity, 1);
        StartActivity.analyticsHelper.trackEvent(this.activity.getResources().getStringArray(R.array.hs_receive_button), this.activity.getApplicationContext());
    }
}
