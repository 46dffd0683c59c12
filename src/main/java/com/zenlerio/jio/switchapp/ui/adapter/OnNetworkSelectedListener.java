/*
 * Callback that WifiNetworkAdapter's Context implements; it may receive null to clear a selection.
 */
package com.zenlerio.jio.switchapp.ui.adapter;

import com.zenlerio.jio.switchapp.model.WifiNetwork;

public interface OnNetworkSelectedListener {
	void onNetworkSelected(WifiNetwork network);
}
