/*
 * Shows a header and a message describing this device. The header combines the replication
 * engine's name with the current Wi-Fi SSID, and the message carries the engine's peer id, both
 * styled in orange through TextFormatter. onCreate reads the arguments set by newInstance and gets
 * the formatter before onCreateView builds the text.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.switchapp.JioSwitchApplication;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

public class ReceivingDeviceDetailsFragment extends android.support.v4.app.Fragment {
    public static final String KEY_PEER_TYPE = "PEER_TYPE";

    private TextFormatter textStyler;
    private String peerType;
    public static ReceivingDeviceDetailsFragment newInstance(String type) {
        ReceivingDeviceDetailsFragment frag = new ReceivingDeviceDetailsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PEER_TYPE, type);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments bundle that newInstance sets; the fragment relies on being created
        // through it.
        peerType = getArguments().getString(KEY_PEER_TYPE);
        textStyler = TextFormatter.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receiving_device_details, parent, false);

        // get device details
        String name = JioReplicationClient.getEngineName();
        String id = JioReplicationClient.getEnginePeerId();

        // set header and message text
        String text = getString(R.string.nearby_device_details_header,
                new Object[]{name, JioSwitchApplication.getWifiSsid()});
        String body = getString(R.string.nearby_device_details_message, new Object[]{id});

        // style header
        Spannable spannable = textStyler.formatSpans(text, TextFormatter.orangeColor, 0, 1.25f);
        textStyler.asTextView(view.findViewById(R.id.header), TextFormatter.robotoRegular)
                .setText(spannable);

        // style message
        spannable = textStyler.formatSpans(body, TextFormatter.orangeColor, 0, 1.25f);
        textStyler.asTextView(view.findViewById(R.id.message), TextFormatter.robotoRegular)
                .setText(spannable);

        return view;
    }
}
