package com.zenlerio.jio.switchapp.ui;

import android.view.View;

import com.zenlerio.jio.switchapp.R;

/**
 * Receive button. Unlike send, prepareToReceive runs before pending actions are cancelled; keep
 * this order when editing.
 */
class ReceiveButtonClickListener implements View.OnClickListener {
    final StartActivity activity;

    ReceiveButtonClickListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.prepareToReceive();
        this.activity.cancelPendingActions();
        // Transfer 1 is the receive counterpart of startTransfer(0) in SendButtonClickListener.
        this.activity.startTransfer(1);
        StartActivity.adManager.trackEvent(this.activity.getResources().getStringArray(R.array.hs_receive_button), this.activity.getApplicationContext());
    }
}
