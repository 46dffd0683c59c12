/*
 * Callback receiving the peer device chosen from the nearby list.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;

public interface NearbyDeviceListener {
    void onDeviceSelected(JioPeerDevice device);
}
