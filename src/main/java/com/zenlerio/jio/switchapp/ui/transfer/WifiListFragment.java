/*
 * Lets the user pick a Wi-Fi network to continue with. newInstance packs the current connection,
 * network list, device name and a preselected network into the arguments, and onCreate reads them
 * back. onCreateView shows a progress bar while the list is absent or empty; otherwise it builds a
 * WifiNetworkAdapter and the Continue button. The adapter calls back here for state labels, signal
 * icons and the shared continueButton. Choices reach the attached activity through listener.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.model.WifiNetwork;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

import java.util.ArrayList;

public class WifiListFragment extends ListFragment {
    /**
     * The network the device is currently connected to
     */
    WifiInfo activeNetwork;

    /**
     * Null when the argument was absent, which keeps the progress bar showing.
     */
    private ArrayList<WifiNetwork> availableNetworks;

    /**
     * Device name shown as the subtitle
     */
    private String deviceName;

    /**
     * Created in onCreateView only when there are networks to list. The adapter then enables and
     * disables it as the selection changes.
     */
    Button continueButton;

    /**
     * The adapter marks as selected the row whose SSID matches this network.
     */
    WifiNetwork selectedNetwork;
    TextFormatter fontHelper;

    static final Logger logger = Logger.getInstance();

    /**
     * @param current   The network we are currently connected to
     * @param available The list of networks we know about
     * @param deviceName The device name shown as the subtitle
     * @param selectedNetwork The selected network hint
     */
    public static WifiListFragment newInstance(WifiInfo current, ArrayList<WifiNetwork> available, String deviceName, WifiNetwork selectedNetwork) {
        logger.debug( "WifiListFragment","newInstance: current network info: " + current);
        logger.debug( "WifiListFragment","newInstance: availableNetworks: " + available);
        logger.debug( "WifiListFragment","newInstance: deviceName: " + deviceName);
        logger.debug( "WifiListFragment","newInstance: selectedNetwork: " + selectedNetwork);

        // Each value is stored only when non-null, so a missing value reads back as an absent key
        // or a null.
        Bundle args = new Bundle();
        if (current != null) {
            args.putParcelable("com.zenlerio.jio.jioswitch.active_network", current);
        }

        if (available != null) {
            args.putParcelableArrayList("com.zenlerio.jio.jioswitch.available_wifi_networks", available);
        }

        if (deviceName != null) {
            args.putString("com.zenlerio.jio.jioswitch.device_name", deviceName);
        }

        if (selectedNetwork != null) {
            args.putParcelable("com.zenlerio.jio.jioswitch.selected_network", selectedNetwork);
        }

        WifiListFragment fragment = new WifiListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public WifiListFragment() {
    }

    /**
     * Set in onAttach to the host activity; receives network selections and Continue taps.
     */
    protected WifiListListener listener;

    // fragment creation: read the arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance, and with it the fields read from the arguments, survives the
        // activity being recreated.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("com.zenlerio.jio.jioswitch.active_network")) {
                activeNetwork = args.getParcelable("com.zenlerio.jio.jioswitch.active_network");
            }
            if (args.containsKey("com.zenlerio.jio.jioswitch.available_wifi_networks")) {
                availableNetworks = args.getParcelableArrayList("com.zenlerio.jio.jioswitch.available_wifi_networks");
            }

            // getString and getParcelable return null for a missing key, so these two reads need
            // no containsKey check.
            deviceName = args.getString("com.zenlerio.jio.jioswitch.device_name");

            selectedNetwork = (WifiNetwork) args.getParcelable("com.zenlerio.jio.jioswitch.selected_network");
        }

        // The adapter and onCreateView use fontHelper to style views, so it must be set here
        // first.
        fontHelper = TextFormatter.getInstance(getActivity());

    }

    // attached to its activity, which must listen for the selection
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        // A host activity that does not implement WifiListListener makes attaching fail with a
        // ClassCastException that names the activity.
        if (activity != null) {
            try {
                listener = (WifiListListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
            }
        }
    }

    // builds the view of this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_available_wifi_list, container, false);

        TextView subtitleView = fontHelper.asTextView(rootView.findViewById(R.id.subtitle), TextFormatter.robotoRegular);
        if (deviceName != null) {
            // show this device name
            logger.debug( "WifiListFragment","onCreateView: mDeviceName=" + deviceName);
            subtitleView.setText(deviceName);
        }

        logger.debug( "WifiListFragment", "onCreateView: mAvailableNetworkArrayList: " + availableNetworks);

        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // An empty or absent list builds neither an adapter nor the Continue button, so
        // continueButton stays null.
        if (availableNetworks != null && availableNetworks.size() != 0) {
            progressBar.setVisibility(View.GONE);

            // Construct the data source
            ListView listView = (ListView) rootView.findViewById(android.R.id.list);
            WifiNetworkAdapter adapter = new WifiNetworkAdapter(this, availableNetworks);
            // Attach the adapter to a ListView
            listView.setAdapter(adapter);

            continueButton = fontHelper.asButton(rootView.findViewById(R.id.continueButton),
                    TextFormatter.robotoRegular);
            if (continueButton != null) {
                continueButton.setText(getResources().getString(R.string.button_continue));
                logger.info( "WifiListFragment", "onCreateView: mWifiListAdapter.mSelectedRadioButton=" + adapter.selectedRadioButton);
                // When a selected row is already recorded, Continue starts enabled only if that
                // network is a hotspot.
                if (adapter.selectedRadioButton != null) {
                    WifiNetwork selectedNetwork = (WifiNetwork) adapter.selectedRadioButton.getTag();
                    logger.info( "WifiListFragment", "selectedNetwork.isDeviceHotspot? " + selectedNetwork.isHotspot());
                    continueButton.setEnabled(selectedNetwork.isHotspot());
                }

                continueButton.setOnClickListener(new ContinueClickListener2(this, adapter));
            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    // state codes: 1 selected known network, 2 connected, 3 remembered, 4 not logged in
    String getConnectionStateLabel(int state) {
        // Unknown state codes return this empty string.
        String stateLabel = "";
        switch (state) {
            case 1:
            case 2:
                // States 1 and 2 describe activeNetwork's supplicant state, not the row's own
                // network. The label is the detailed-state name with underscores turned into
                // spaces, so VERIFYING_POOR_LINK becomes "VERIFYING POOR LINK". OBTAINING_IPADDR
                // is the one state that gets its own string.
                android.net.NetworkInfo.DetailedState dState = WifiInfo.getDetailedStateOf(activeNetwork.getSupplicantState());
                logger.debug( "WifiListFragment","getConnectionStateLabel(" + state + ") supplicant state: " + activeNetwork.getSupplicantState()
                        + ", detailed state=" + dState);
                if (dState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    stateLabel = getResources().getString(R.string.network_getting_ip);
                } else {
                    stateLabel = dState.name().replace('_', ' ');
                }
                break;
            case 3:
                // the device remembers this network
                stateLabel = getResources().getString(R.string.network_remembered);
                break;
            case 4:
                // the user still has to log into this wireless network
                stateLabel = getResources().getString(R.string.network_not_logged_in);
                break;
        }

        return stateLabel;
    }

    /**
     * Picks a bars icon by thresholds: above -25 gives full, above -50 medium, and above -75 low.
     * Anything else gives null, and the row then hides its icon. For example, -60 fails the first
     * two tests and gets the low icon.
     */
    Drawable getSignalDrawable(int level) {
        int resourceId = -1;
        if (level > -25) {
            resourceId = R.drawable.wifi_full_signal;
        } else if (level > -50) {
            resourceId = R.drawable.wifi_med_signal;
        } else if (level > -75) {
            resourceId = R.drawable.wifi_low_signal;
        } else {
            resourceId = -1;
        }

        return (resourceId == -1) ? null : getResources().getDrawable(resourceId);
    }

    /**
     * Removes every double quote, so a quoted SSID such as "Home" compares equal to the plain name
     * Home. A null input returns null.
     */
    static String stripQuotes(String input) {
        return (input == null) ? null : input.replaceAll("\"","");
    }
}
