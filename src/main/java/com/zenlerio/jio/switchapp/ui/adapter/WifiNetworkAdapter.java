/*
 * Shows Wi-Fi networks as rows with an SSID and a radio button, keeping one selected network and
 * button. Both click listeners call selectButton, which unchecks the old button when the SSID
 * changes and reports the new network to the OnNetworkSelectedListener that the Context must
 * implement. getView re-derives selection by SSID on each bind and marks a network connected when
 * its SSID equals the current connection's. It reports the network again when it is both selected
 * and connected.
 */
package com.zenlerio.jio.switchapp.ui.adapter;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.WifiNetwork;

public class WifiNetworkAdapter extends ArrayAdapter<WifiNetwork> {
	private static final Logger log = Logger.getInstance(); 

	private OnNetworkSelectedListener listener;
	private RadioButton selectedButton;
	private WifiNetwork selectedNetwork;
	private WifiManager wifiManager;

	public WifiNetworkAdapter(Context context) {
		super(context, 0);
		listener = (OnNetworkSelectedListener) context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.available_ap_network_row, parent, false);
			WifiViewHolder viewHolder = new WifiViewHolder(this);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.networkName);
			viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);
			viewHolder.radioButton.setOnClickListener(new NetworkRadioClickListener(this)); 
			convertView.setOnClickListener(new NetworkRowClickListener(this));
			convertView.setTag(viewHolder);
		}
		WifiNetwork item = getItem(position);
		boolean isSelected = isSelected(item);
		boolean isConnected = isConnected(item);        
		item.setConnected(isConnected);
		WifiViewHolder viewHolder = (WifiViewHolder) convertView.getTag();
		viewHolder.nameView.setText(item.getSsid());
		viewHolder.radioButton.setChecked(isSelected);
		// The tag holds the network itself, which selectButton and needsSelection read back.
		viewHolder.radioButton.setTag(item);
		if (isSelected) {
			// When a recycled view shows the selected network, selectedButton is repointed to that
			// view's button.
			selectedButton = viewHolder.radioButton;
			if (isConnected) {
				listener.onNetworkSelected(item);
			}
		}
		return convertView;
	}

	void selectButton(RadioButton currentButton) {
		WifiNetwork currentNetwork = (WifiNetwork) currentButton.getTag();
		if (needsSelection(currentButton)) {
			if (selectedButton != null) {
				selectedButton.setChecked(false);
			}
			// On an SSID change listeners first get null to clear the old choice, then the new
			// network below; tapping the same SSID again skips the null.
			listener.onNetworkSelected(null); 
		}  
		selectedButton = currentButton;
		selectedButton.setChecked(true);
		selectedNetwork = currentNetwork;
		listener.onNetworkSelected(currentNetwork);
	}
	private boolean isSelected(WifiNetwork network) {
		return (selectedNetwork == null) ? false : selectedNetwork.hasSameSsid(network);
	}
	private boolean isConnected(WifiNetwork network) {
		boolean isConnected = false;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if ((network != null) && (wifiInfo != null)) {
			String ssid = network.getSsid();
			// The platform reports the connected SSID wrapped in double quotes, so "MyNet" becomes
			// MyNet before comparing with the unquoted scan SSID.
			String connectedSsid = stripQuotes(wifiInfo.getSSID());
			isConnected = (connectedSsid != null) && connectedSsid.equals(ssid);
		}
		return isConnected;
	}	

	private boolean needsSelection(RadioButton currentButton) {
		return (selectedNetwork == null) ? true : !((WifiNetwork)currentButton.getTag()).hasSameSsid(selectedNetwork);
	}


	private static String stripQuotes(String token) {
		// Removes every double quote in the string, not only the surrounding pair.
		return (token != null) ? token.replaceAll("\"", "") : token;
	}
}
