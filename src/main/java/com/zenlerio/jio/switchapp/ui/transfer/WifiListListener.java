package com.zenlerio.jio.switchapp.ui.transfer;

import com.zenlerio.jio.switchapp.model.WifiNetwork;

/**
 * The hosting activity implements this. Both callbacks receive the network held in a row's radio
 * button tag.
 */
public interface WifiListListener {
    /**
     * Called when a network radio button is selected.
     */
    void onNetworkSelected(WifiNetwork network);

    /**
     * Called when the user clicks the Continue button.
     */
    void onContinue(WifiNetwork selectedWifiNetwork);
}
