/*
 * Handles a tap on a whole Wi-Fi row: it takes the WifiViewHolder from the row's tag and passes
 * its radio button to WifiNetworkAdapter.selectButton, so rows and buttons select alike.
 */
package com.zenlerio.jio.switchapp.ui.adapter;

import android.view.View;
import android.widget.RadioButton;

class NetworkRowClickListener implements View.OnClickListener {
	final WifiNetworkAdapter adapter;

	NetworkRowClickListener(WifiNetworkAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		WifiViewHolder viewHolder = (WifiViewHolder) v.getTag();
		RadioButton currentButton = viewHolder.radioButton;
		adapter.selectButton(currentButton);
	}
}
