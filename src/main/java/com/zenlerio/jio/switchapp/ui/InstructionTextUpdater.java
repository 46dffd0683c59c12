/*
 * Sets the instruction text above the hotspot list, choosing its wording, colour and gravity from
 * transferType, peerType and whether the hotspot is off. A plain title is used for transferType 0
 * or when the hotspot is off. Otherwise the activity's own instruction text is shown with
 * formatted spans, and the list progress spinner is hidden.
 */
package com.zenlerio.jio.switchapp.ui;

import android.view.View;
import android.widget.TextView;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

class InstructionTextUpdater implements Runnable {
    final HotspotDetailsActivity activity;

    InstructionTextUpdater(HotspotDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        TextView view = (TextView) this.activity.findViewById(R.id.instruction);
        boolean hotspotIsOff = this.activity.isHotspotOff();
        HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "addInstructionTextView: sHotspotSupported? " + JioBaseActivity.hotspotSupported);
        String instructionTxt;
        int txtColor;
        if (this.activity.transferType == 0 || hotspotIsOff) {
            // An off hotspot always gives the access point title, whatever peerType is. For
            // example, transferType 1 with peerType 2 and the hotspot off shows
            // hotspot_list_ap_title in orange.
            if (this.activity.peerType == 1 || hotspotIsOff) {
                instructionTxt = this.activity.getString(R.string.hotspot_list_ap_title);
            } else {
                instructionTxt = this.activity.getString(R.string.hotspot_list_device_title);
            }
            HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "addInstructionTextView: instructionTxt=" + instructionTxt);
            // Red for transferType 0, orange for every other type.
            txtColor = this.activity.getResources().getColor(this.activity.transferType == 0 ? R.color.red : R.color.orange);
            view.setText(instructionTxt);
            view.setTextColor(txtColor);
            // 48 is Gravity.TOP; the formatted path below uses 17, which is Gravity.CENTER.
            view.setGravity(48);
            return;
        }
        // Hides the progress spinner only on the formatted-instruction path.
        this.activity.findViewById(R.id.list_progress).setVisibility(View.GONE);
        if (this.activity.peerType == 1) {
            instructionTxt = this.activity.getInstructionApText();
        } else {
            instructionTxt = this.activity.getInstructionDeviceText();
        }
        HotspotDetailsActivity.logger.debug("HotspotDetailsActivity", "addInstructionTextView: instructionTxt=" + instructionTxt);
        view.setText(this.activity.transferHelper.formatSpans(instructionTxt, TextFormatter.orangeColor, 1, 1.4f));
        view.setGravity(17);
    }
}
