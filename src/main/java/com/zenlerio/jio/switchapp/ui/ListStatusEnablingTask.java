/*
 * Sets the list status label on the hotspot details screen to the list_enabling string; it changes
 * only the text, not the label's visibility.
 */
package com.zenlerio.jio.switchapp.ui;

import android.widget.TextView;

import com.zenlerio.jio.switchapp.R;

class ListStatusEnablingTask implements Runnable {
    final HotspotDetailsActivity activity;

    ListStatusEnablingTask(HotspotDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        TextView titleTxt = (TextView) this.activity.findViewById(R.id.list_status);
        titleTxt.setText(R.string.list_enabling);
    }
}
