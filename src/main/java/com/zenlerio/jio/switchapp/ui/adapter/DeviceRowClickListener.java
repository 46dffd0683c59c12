/*
 * Handles a tap anywhere on a device row: the row's holder supplies the radio button, whose tagged
 * position picks the device that becomes the adapter's selection, reported only if already
 * checked.
 */
package com.zenlerio.jio.switchapp.ui.adapter;

import android.view.View;

class DeviceRowClickListener implements View.OnClickListener {
	final PeerDeviceAdapter adapter;
	DeviceRowClickListener(PeerDeviceAdapter adapter) {
		this.adapter = adapter;
	}
	@Override
	public void onClick(View row) {
		DeviceViewHolder holder = (DeviceViewHolder) row.getTag();
		adapter.selectedButton = holder.radioButton;
		int position = (int) adapter.selectedButton.getTag();
		adapter.selectedDevice = adapter.getItem(position);
		if (adapter.selectedButton.isChecked()) {
			adapter.listener.onDeviceSelected(adapter.selectedDevice);
		}
	}
}
