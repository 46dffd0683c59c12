/*
 * Passes next-button clicks on the thank-you screen to the host activity, handing over the button,
 * whose tag tells exit from continue.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;

class ThankYouClickListener implements View.OnClickListener {

    final AppThankYouFragment owner;

    ThankYouClickListener(AppThankYouFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.listener.onButtonClicked(owner.nextButton);
    }
}
