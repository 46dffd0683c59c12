/*
 * Handles a tap on a device row's radio button in the peer-device list. It looks up the device at
 * the button's tagged position and unchecks the previously selected button when the group name
 * differs from the old selection's. It then records the device and button in the adapter's shared
 * selection fields, and notifies the adapter's listener only if the button is checked.
 */
package com.zenlerio.jio.switchapp.ui.adapter;

import android.view.View;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;

class DeviceRadioClickListener implements View.OnClickListener {

	final PeerDeviceAdapter adapter;
	final DeviceViewHolder holder;

	DeviceRadioClickListener(PeerDeviceAdapter adapter, DeviceViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		// The tag is the row position that PeerDeviceAdapter.getView stores on the radio button at
		// each bind.
		int position = (int)v.getTag();
		JioPeerDevice newSelectedDevice = adapter.getItem(position);
		// get device group names:
		String newSelectedGroupName = newSelectedDevice.getGroupName();
		String oldSelectedGroupName = (adapter.selectedDevice == null) ? null : adapter.selectedDevice.getGroupName();
		adapter.log.info("DeviceListAdapter", "viewHolder.selectDeviceRadioButton.onClick: newSelectedGroupName="+newSelectedGroupName
				+", oldSelectedGroupName="+oldSelectedGroupName);
		// Clear previous selection if the selected group has changed:
		if (!newSelectedGroupName.equals(oldSelectedGroupName)) {
			// Within the same group the old button stays checked, so several buttons of one group
			// can show as checked at once.
			if (adapter.selectedButton != null) {
				adapter.selectedButton.setChecked(false);
			}
		}			 
		// Now select the current and notify our listener:
		adapter.selectedDevice = newSelectedDevice;
		adapter.selectedButton = holder.radioButton;						
		if (adapter.selectedButton.isChecked()) {
			adapter.listener.onDeviceSelected(adapter.selectedDevice);
		}
	} 
}
