/*
 * Caches a device row's name view and radio button so getView can rebind recycled rows.
 */
package com.zenlerio.jio.switchapp.ui.adapter;

import android.widget.RadioButton;
import android.widget.TextView;

class DeviceViewHolder {
	public TextView nameView;
	public RadioButton radioButton;
	final PeerDeviceAdapter adapter;
	
	DeviceViewHolder(PeerDeviceAdapter adapter) {
		this.adapter = adapter;
	}
}
