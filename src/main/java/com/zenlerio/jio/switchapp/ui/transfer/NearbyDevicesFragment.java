/*
 * Lists nearby peer devices so the user can pick a transfer target. The list has a header naming
 * this device and network, and a continue button. newInstance passes the device list and peer type
 * as arguments. DeviceListAdapter and the row and continue listeners read and write the
 * package-private selection fields and continueButton directly, and report the choice through
 * listener. With an empty list, only a progress bar is shown and no adapter is set.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

import java.util.ArrayList;

public class NearbyDevicesFragment extends android.support.v4.app.ListFragment {

    /**
     * Filled from the arguments in onCreate. onCreateView reads its size, so newInstance is the
     * expected way to create this fragment.
     */
    private ArrayList<JioPeerDevice> availableDevices;
    /**
     * Shared with the adapter and listeners. It stays null until a row is chosen, or until a
     * one-device list preselects its only device.
     */
    JioPeerDevice selectedDevice;
    TextFormatter styler;
    /**
     * Radio button of the selected row, kept so it can be unchecked when another row is picked.
     */
    RadioButton selectedRadio;
    Button continueButton;
    protected NearbyDeviceListener listener;
    private String peerType;

    /**
     * The arguments go into a bundle under the same keys that onCreate(Bundle) reads back, so both places
     * must change together.
     */
    public static NearbyDevicesFragment newInstance(String peerType, ArrayList<JioPeerDevice> availableDevices) {
        final Bundle args = new Bundle();
        // The list is stored under the same key that onCreate reads back.
        args.putParcelableArrayList("com.zenlerio.jio.jioswitch.available_devices", availableDevices);
        args.putString("PEER_TYPE", peerType);
        final NearbyDevicesFragment fragment = new NearbyDevicesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            availableDevices = args.getParcelableArrayList
                    ("com.zenlerio.jio.jioswitch.available_devices");
            peerType = args.getString("PEER_TYPE");
        }
        styler = TextFormatter.getInstance(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        final android.support.v4.app.FragmentActivity activity = getActivity();
        // The host must implement NearbyDeviceListener, or attaching throws.
        if (activity != null) {
            try {
                listener = (NearbyDeviceListener) activity;
            } catch (final ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnButtonPressedListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View fragView = inflater.inflate(R.layout.fragment_nearby_devices_list, container, false);

        final String myName = com.zenlerio.jio.jiocore.JioReplicationClient.getEngineName();
        final String ssid = JioSwitchApplication.getWifiSsid();
        // With an SSID, the header format gets two arguments: the engine name and the SSID. With a
        // null SSID, the header is just the engine name.
        final String hdrText = (ssid != null) ? getString(R.string.nearby_device_list_header,
                new Object[] {
                        myName, ssid
                }) : myName;

       // The peer type from the arguments fills the message's single format argument.
       final String msgText = getString(R.string.nearby_device_list_message, new Object[] {
                peerType
        });

        final Spannable hdr = styler.formatSpans(hdrText, TextFormatter.orangeColor, 0, 1.25f);
        styler.asTextView(fragView.findViewById(R.id.header), TextFormatter.robotoRegular).setText(hdr);
        final Spannable msg = styler.formatSpans(msgText, TextFormatter.orangeColor, 0, 1.25f);
        styler.asTextView(fragView.findViewById(R.id.message), TextFormatter.robotoRegular).setText(msg);
        // An empty list shows the progress bar instead of rows.
        if (availableDevices.size() == 0) {
            ((ProgressBar) fragView.findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
        } else {
            ((ListView) fragView.findViewById(android.R.id.list))
                    .setAdapter(new DeviceListAdapter(this, availableDevices));
        }

        continueButton = styler.asButton(fragView.findViewById(R.id.continueButton), TextFormatter.robotoRegular);
        // The button starts disabled unless a device is already selected. DeviceListAdapter
        // enables it when the list holds exactly one device, and the radio listener enables it to
        // match its checked state.
        if (continueButton != null) {
            continueButton.setText(getResources().getString(R.string.button_continue));
            continueButton.setEnabled(selectedDevice != null);
            continueButton.setOnClickListener(new NearbyDevicesContinueListener(this));
        }

        return fragView;
    }

}
