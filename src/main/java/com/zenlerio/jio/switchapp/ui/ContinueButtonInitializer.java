/*
 * Wires up the Continue button: it stores the button on the activity, enables it only when the
 * hotspot is on, and attaches a ContinueButtonClickListener that reads the activity through this
 * object. The background is red for transferType 0 and orange otherwise.
 */
package com.zenlerio.jio.switchapp.ui;

import android.view.View;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

class ContinueButtonInitializer implements Runnable {
    final HotspotDetailsActivity activity;

    ContinueButtonInitializer(HotspotDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.continueButton = this.activity.transferHelper.asButton(this.activity.findViewById(R.id.continueButton), TextFormatter.robotoBold);
        // Reflects hotspotEnabled at the moment this runs; it is not updated later by this code.
        this.activity.continueButton.setEnabled(this.activity.hotspotEnabled);
        this.activity.continueButton.setOnClickListener(new ContinueButtonClickListener(this));
        this.activity.continueButton.setBackgroundResource(this.activity.transferType == 0 ? R.drawable.selector_solid_red : R.drawable.selector_solid_orange);
        // The button is visible only for peerType 1.
        this.activity.continueButton.setVisibility(this.activity.peerType == 1 ? View.VISIBLE : View.GONE);
    }
}
