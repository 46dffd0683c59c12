/*
 * Sends the fragment's current selectedDevice to its listener when continue is pressed.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;

class NearbyDevicesContinueListener implements View.OnClickListener {

    final NearbyDevicesFragment fragment;

    NearbyDevicesContinueListener(NearbyDevicesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.listener.onDeviceSelected(fragment.selectedDevice);
    }

}
