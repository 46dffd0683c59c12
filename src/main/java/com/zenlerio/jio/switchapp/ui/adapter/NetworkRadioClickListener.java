/*
 * Forwards a tap on a Wi-Fi row's radio button to WifiNetworkAdapter.selectButton, which reads the
 * network from the button's tag.
 */
package com.zenlerio.jio.switchapp.ui.adapter;

import android.view.View;
import android.widget.RadioButton;

class NetworkRadioClickListener implements View.OnClickListener {
	final WifiNetworkAdapter adapter;

	NetworkRadioClickListener(WifiNetworkAdapter adapter) {
		this.adapter = adapter;
	}
	@Override
	public void onClick(View v) {
		RadioButton currentButton = (RadioButton)v;
		adapter.selectButton(currentButton); 
	}
}
