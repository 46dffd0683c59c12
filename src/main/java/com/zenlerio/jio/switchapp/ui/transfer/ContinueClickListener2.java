/*
 * On a Continue tap, reads the WifiNetwork kept in the tag of the adapter's selected radio button
 * and hands it to the fragment's listener. The tap does nothing while no button is selected.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;

import com.zenlerio.jio.switchapp.model.WifiNetwork;

class ContinueClickListener2 implements View.OnClickListener {
    final WifiNetworkAdapter adapter;
    private final WifiListFragment        fragment;

    ContinueClickListener2(WifiListFragment fragment, WifiNetworkAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // tell the activity which network was chosen
        if (adapter.selectedRadioButton != null) {
            WifiNetwork network = (WifiNetwork) adapter.selectedRadioButton.getTag();
            fragment.listener.onContinue(network);
        }
    }
}
