/*
 * Caches a Wi-Fi row's SSID view and radio button so getView can rebind recycled rows.
 */
package com.zenlerio.jio.switchapp.ui.adapter;

import android.widget.RadioButton;
import android.widget.TextView;

class WifiViewHolder {
	final WifiNetworkAdapter adapter;
	public TextView nameView;
	public RadioButton radioButton;
	
	WifiViewHolder(WifiNetworkAdapter adapter) {
		this.adapter = adapter;
	}
}
