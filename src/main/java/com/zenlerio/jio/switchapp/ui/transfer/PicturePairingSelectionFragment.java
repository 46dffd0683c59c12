/*
 * Shows a header naming the peer device, a list of three pictures and a button that submits the
 * chosen one. The choice lives in the static selectedIndex: onCreate resets it to -1, onCreateView
 * restores it from saved state, PicturePairingItemClickListener sets it on a tap, and
 * PicturePairingButtonClickListener reports it to the host's PicturePairingSelectionListener2.
 * onResume calls updateListView, which attaches a fresh adapter and both listeners every time. It
 * looks its views up through the activity, so the fragment's layout must already be in the
 * activity's view hierarchy.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

/**
 * A simple {@link Fragment} subclass. A fragment displayed
 * on the screen that displays the pictures for the Picture Pairing
 */
public class PicturePairingSelectionFragment extends Fragment {

    /**
     * Package-visible, so the adapter and the click listeners log through the same logger.
     */
    static final Logger log = Logger.getInstance();

    // the fragment initialization parameters
    private static final String ARG_PEER_DEVICE = "com.zenlerio.jio.jioswitch.target_device";
    /**
     * Launch mode 10 is the receiver side and 11 is the sender side.
     */
    private static final String ARG_LAUNCH_MODE = "picture.pairing.launch.mode";

    /**
     * Set in onAttach and read by PicturePairingButtonClickListener, which skips the report while
     * it is null.
     */
    PicturePairingSelectionListener2 listener;

    /**
     * -1 means no picture is chosen. Because the field is static, its value is shared by every
     * instance and read directly by the adapter and both listeners.
     */
    static int selectedIndex = -1;

    private TextFormatter styler;

    private String peerDevice;
    private int launchMode;

    public static PicturePairingSelectionFragment newInstance(String peerDevice, int launchMode) {
        Bundle args = new Bundle();
        args.putString(ARG_PEER_DEVICE, peerDevice);
        args.putInt(ARG_LAUNCH_MODE, launchMode);

        PicturePairingSelectionFragment fragment = new PicturePairingSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No arguments needed
     */
    public PicturePairingSelectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("PicturePairingSelectionFragment", "onCreate()");
        Bundle b = getArguments();
        log.debug("PicturePairingSelectionFragment", "onCreate() args:" + b);
        if (b != null) {
            peerDevice = b.getString(ARG_PEER_DEVICE);
            if (peerDevice != null) {
                // Underscores become spaces for display, so Living_Room_Phone shows as Living Room
                // Phone.
                peerDevice = peerDevice.replace("_", " ");
            }
            log.debug("PicturePairingSelectionFragment", "mPeerDevice: " + peerDevice);

            // A missing mode reads as 0, which gets the receiver header and leaves the button text
            // as the layout set it.
            launchMode = b.getInt(ARG_LAUNCH_MODE);
            log.debug("PicturePairingSelectionFragment", "mLaunchMode " + launchMode);
        }

        // Cleared so that a choice left by an earlier instance does not carry over; onCreateView
        // runs after this and may restore a saved index.
        selectedIndex = -1;

        Context ctx = getActivity();
        styler = TextFormatter.getInstance(ctx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        log.debug("PicturePairingSelectionFragment", "onCreateView()");
        if (savedInstanceState != null) {
            // This key must match the one written in onSaveInstanceState.
            selectedIndex = savedInstanceState.getInt("selected_index");
        }

        View v = inflater.inflate(R.layout.fragment_picture_pair_selection, container, false);

        // set up header layout
        String tmp;

        // launch mode 11 is the sender mode
        if (launchMode == 11) {
            // Any mode other than 11, including 0 and 10, falls through to the receiver header
            // below.
            tmp = getString(R.string.picture_pair_sender_header, peerDevice);
        } else {
            tmp = getString(R.string.picture_pair_receiver_header, peerDevice);
        }
        TextView headerView;
        Spannable headerText;

        headerView = styler.asTextView(v.findViewById(R.id.header), TextFormatter.robotoRegular);
        headerText = styler.formatSpans(tmp, TextFormatter.blueColor, 1, 1f);
        headerView.setText(headerText);

        return v;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                listener = (PicturePairingSelectionListener2) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement PicturePairingSelectionListener");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        log.debug("PicturePairingSelectionFragment", "onResume() mSelectedIndex=" + selectedIndex);
        // Runs on every resume, so a restored index is scrolled into view once the activity's
        // views exist.
        updateListView(selectedIndex);
    }

    private void updateListView(int si) {

        log.debug("PicturePairingSelectionFragment", "updateListView(" + si + ")");

        ListView lv = (ListView) getActivity().findViewById(R.id.pictureList);
        lv.setAdapter(new PicturePairingAdapter(getActivity()));
        lv.setClickable(true);
        // Only a real choice is scrolled to; -1 skips the scroll.
        if (si >= 0) {
            lv.setSelection(si);
        }
        lv.setOnItemClickListener(new PicturePairingItemClickListener(this));

        final Button nxt = (Button) getActivity().findViewById(R.id.button);
        nxt.setOnClickListener(new PicturePairingButtonClickListener(this, nxt));

        // Modes other than 10 and 11 keep the layout's button text.
        switch (launchMode) {
            case 10: // receiver mode
                nxt.setText(R.string.picture_pair_receiver_button);
                break;
            case 11: // sender mode
                nxt.setText(R.string.picture_pair_sender_button);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        log.debug("PicturePairingSelectionFragment", "onSaveInstanceState() mSelectedIndex=" + selectedIndex);
        // Saved so that a recreated fragment gets back the choice that onCreate resets.
        outState.putInt("selected_index", selectedIndex);
    }
}
