/*
 * Feeds the Wi-Fi list, where each row shows an SSID, a state label, a signal icon and a radio
 * button whose tag holds the row's WifiNetwork. A row is selected when its SSID matches the
 * fragment's selectedNetwork, and connected when it matches the active network's SSID. getView
 * records the selected row's button. Taps on the button or on the whole row both reach
 * handleClick, which moves the single selection, tells the activity and sets the Continue button.
 * ContinueClickListener2 later reads the same recorded button.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.WifiNetwork;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

import java.util.ArrayList;

class WifiNetworkAdapter extends ArrayAdapter<WifiNetwork> {
    /**
     * Null until a selected row is bound or a row is tapped.
     */
    RadioButton selectedRadioButton;

    final WifiListFragment fragment;

    public WifiNetworkAdapter(WifiListFragment fragment, ArrayList<WifiNetwork> availableNetworks) {
        super(fragment.getActivity(), 0, availableNetworks);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WifiRowHolder rowHolder;
        if (convertView == null) {
            WifiListFragment.logger.info( "WifiListFragment","getView: " + position + " create new view");
            convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.available_wifi_network_row,
                    parent, false);

            rowHolder = new WifiRowHolder(this);
            rowHolder.nameView = fragment.fontHelper.asTextView(
                                     convertView.findViewById(R.id.networkName), TextFormatter.robotoRegular);
            rowHolder.statusView = fragment.fontHelper.asTextView(
                                       convertView.findViewById(R.id.configStatus), TextFormatter.robotoRegular);

            rowHolder.signalView = (ImageView) convertView.findViewById(R.id.signalLevel);

            rowHolder.radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);
            // Both listeners are attached once, when the view is created. They still work after
            // recycling because they read the network from the tags at tap time.
            rowHolder.radioButton.setOnClickListener(new RadioButtonClickListener(this));

            convertView.setOnClickListener(new RowClickListener(this));

            convertView.setTag(rowHolder);
        } else {
            // re-use the holder
            rowHolder = (WifiRowHolder)convertView.getTag();
        }

        // Get the data item for this position
        final WifiNetwork network = getItem(position);
        WifiListFragment.logger.info( "WifiListFragment","getView " + position + ", network=" + network.getSsid());

        boolean isSelected = isSelected(network);
        boolean connected = isConnected(network);
        WifiListFragment.logger.debug( "WifiListFragment","getView " + position + " selected? " + isSelected + ", connected? " + connected);

        // hold onto the network connection state
        network.setConnected(connected);

        // set the data items
        rowHolder.nameView.setText(network.getSsid());
        rowHolder.radioButton.setChecked(isSelected);
        rowHolder.radioButton.setTag(network);

        // Label precedence: an unknown network gets state 4, and a network with a valid id gets 1
        // if selected or 3 otherwise. A connection overrides both with 2. For example, a
        // remembered, unselected, connected row shows the active network's detailed state.
        String stateLabel = fragment.getConnectionStateLabel(4);
        if (network.hasValidId()) {
            stateLabel = fragment.getConnectionStateLabel(isSelected ? 1 : 3);

            WifiListFragment.logger.debug( "WifiListFragment","getView " + position + " network is known, status=" + stateLabel);
        }

        if (connected) {
            stateLabel = fragment.getConnectionStateLabel(2);
            if (isSelected) {
                // force the button to be enabled
                fragment.continueButton.setEnabled(true);
            }
        }

        rowHolder.statusView.setText(stateLabel);

        // Every bind of a selected row records its button again, so after recycling the field
        // points at the view now showing that network.
        if (isSelected) {
            selectedRadioButton = rowHolder.radioButton;
        }

        Drawable bars = fragment.getSignalDrawable(network.getLevel());

        // set, or unset the signal indicator
        if (bars != null) {
            rowHolder.signalView.setVisibility(View.VISIBLE);
            rowHolder.signalView.setImageDrawable(bars);
        } else {
            rowHolder.signalView.setVisibility(View.GONE);
        }

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * True only when a preselected network exists and hasSameSsid reports a match.
     */
    boolean isSelected(WifiNetwork network) {
        boolean isSelected = false;
        if (fragment.selectedNetwork != null) {
            // select the one that was sent in
            WifiListFragment.logger.debug( "WifiListFragment","isSelected? " + fragment.selectedNetwork.hasSameSsid(network));
            isSelected = fragment.selectedNetwork.hasSameSsid(network);
        }

        return isSelected;
    }

    /**
     * Compares the row's plain SSID with the active connection's SSID after its quotes are
     * stripped. The result is false when there is no active network or its SSID is null.
     */
    boolean isConnected(WifiNetwork network) {
        boolean isConnected = false;
        if (fragment.activeNetwork != null) {
            // see if this network is currently connected
            WifiListFragment.logger.debug( "WifiListFragment","isConnected: mActiveNetwork SSID=" + fragment.activeNetwork.getSSID());
            String networkName = network.getSsid();
            String activeName = WifiListFragment.stripQuotes(fragment.activeNetwork.getSSID());
            isConnected = ((activeName != null) && activeName.equals(networkName));
            WifiListFragment.logger.debug( "WifiListFragment","isConnected: " + networkName + "? " + isConnected);
        }

        return isConnected;
    }

    /**
     * Shared by radio-button and whole-row taps. The recorded button is unchecked, and Continue
     * disabled, only when it is not the clicked button.
     */
    void handleClick(RadioButton radioButton) {
        // getView set this tag to the row's network.
        WifiNetwork selectedWifiNetwork = (WifiNetwork) radioButton.getTag();
        WifiListFragment.logger.info( "WifiListFragment","handleClick: " + radioButton + ", selectedWifiNetwork=" + selectedWifiNetwork);

        // Check for a switch
        if ((selectedRadioButton != null) && (selectedRadioButton != radioButton)) {
            selectedRadioButton.setChecked(false);
            // disable the Continue button
            fragment.continueButton.setEnabled(false);
        }

        // Record the new one
        selectedRadioButton = radioButton;
        selectedRadioButton.setChecked(true);
        // The activity hears of every tap, including a repeat tap on the row that is already
        // selected.
        fragment.listener.onNetworkSelected(selectedWifiNetwork);

        // enable the Continue button if it's the Hotspot
        WifiListFragment.logger.info( "WifiListFragment","handleClick: isDeviceHotspot? " + selectedWifiNetwork.isHotspot());
        // Continue ends up enabled only for a hotspot, so a tap disables it even on a connected
        // row that getView had enabled.
        fragment.continueButton.setEnabled(selectedWifiNetwork.isHotspot());
    }
}
