/*
 * Shows the peer device list by making the list group visible and setting the adapter on the
 * activity's list view. The Continue button is shown only when the networks list is non-empty.
 */
package com.zenlerio.jio.switchapp.ui;

import android.widget.ListView;
import android.widget.RadioGroup;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.ui.adapter.PeerDeviceAdapter;

import java.util.ArrayList;

class WifiListShowTask implements Runnable {
    final ArrayList networks;
    final PeerDeviceAdapter adapter;
    final HotspotDetailsActivity activity;

    WifiListShowTask(HotspotDetailsActivity activity, ArrayList networks, PeerDeviceAdapter adapter) {
        this.activity = activity;
        this.networks = networks;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        if (this.activity.continueButton != null) {
            // 0 is View.VISIBLE and 8 is View.GONE, so an empty list hides the button; a null
            // button is left untouched.
            this.activity.continueButton.setVisibility(this.networks.size() > 0 ? 0 : 8);
        }
        ((RadioGroup) this.activity.findViewById(R.id.listGroup)).setVisibility(0);
        ((ListView) this.activity.findViewById(android.R.id.list)).setAdapter(this.adapter);
    }
}
