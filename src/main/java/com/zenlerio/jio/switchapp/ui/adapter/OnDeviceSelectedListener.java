/*
 * Callback that PeerDeviceAdapter's Context must implement, since the adapter casts it.
 */
package com.zenlerio.jio.switchapp.ui.adapter;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;

public interface OnDeviceSelectedListener {
	void onDeviceSelected(JioPeerDevice selectedDevice);
}
