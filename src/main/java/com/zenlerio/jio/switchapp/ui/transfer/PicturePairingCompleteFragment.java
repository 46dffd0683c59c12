/*
 * Shows the result of picture pairing: a header naming this device and its peer, and the chosen
 * picture at large size. newInstance stores the peer name and chosen index as arguments, and
 * onCreate reads them back. onCreateView builds the styled header, and onStart fills the large
 * image once the view is in place.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.PicturePair;
import com.zenlerio.jio.jiocore.PictureMatcher;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

public class PicturePairingCompleteFragment extends Fragment {
    private static final Logger log = Logger.getInstance();

    private String peerName;
    private TextFormatter utils;
    /**
     * -1 means unset; onStart turns any negative value into 0, the first picture.
     */
    private int selectedIndex = -1;

    public static PicturePairingCompleteFragment newInstance(
            String name, int launchMode, int index) {
        Bundle args = new Bundle();
        args.putString("com.zenlerio.jio.jioswitch.target_device", name);
        args.putInt("picture.pairing.launch.mode", launchMode);
        args.putInt("selected_index", index);
        PicturePairingCompleteFragment fragment = new PicturePairingCompleteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        log.info("PicturePairingCompleteFragment", "onCreate()");


        // retrieve fragment creation arguments
        Bundle args = getArguments();
        if (args != null) {
            peerName = args.getString("com.zenlerio.jio.jioswitch.target_device");
            // Make the peer name more readable by turning any underscores into spaces
            if (peerName != null) {
                // Example: "My_Phone" becomes "My Phone" in the header.
                peerName = peerName.replace("_", " ");
            }
            selectedIndex = args.getInt("selected_index");
        }

        utils = TextFormatter.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {

        // A saved index overrides the argument index only when the saved state holds that key.
        if (savedInstanceState != null) {
            // restore savedInstanceState
            selectedIndex = savedInstanceState.getInt("selected_index", selectedIndex);
        }

        View view = layoutInflater.inflate(R.layout.fragment_picture_pair_complete, container, false);

        // The header string takes this device's engine name as its first argument and the peer
        // name as its second.
        String myName = JioReplicationClient.getEngineName();
        String text;

        log.info("PicturePairingCompleteFragment", "myName=" + myName + ", mPeerName=" + peerName);

        text = getString(R.string.picture_pair_complete_screen_header, new Object[]{myName, peerName});

        TextView titleView = utils.asTextView(view.findViewById(R.id.picture_pairing_complete), TextFormatter.robotoRegular);
        // Passes the blue color, the bold style and a 1.1 scale factor to the shared formatter to
        // style the header's spans.
        Spanned formatted = utils.formatSpans(text, TextFormatter.blueColor, Typeface.BOLD, 1.1f);
        titleView.setText(formatted);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // updateImageView looks the image up in the activity's view tree, which contains this
        // fragment's view by the time onStart runs.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        updateImageView(selectedIndex);
    }

    private void updateImageView(int index) {
        log.info("PicturePairingCompleteFragment", "updateImageView(" + index + ")");
        ImageView largeImage = (ImageView) getActivity().findViewById(R.id.largeSizeImage);

        // The picture is set as the view's background, looked up by a 0-based index.
        int resource = PicturePair.getBigPictureResource(selectedIndex);

        largeImage.setBackgroundResource(resource);

        // Descriptions are keyed from 1, so index 0 is description 1, as in PicturePairingAdapter.
        String contentDesc = PictureMatcher.contentDescForId(selectedIndex + 1);
        largeImage.setContentDescription(contentDesc);
    }
}
