/*
 * Shows one matched picture at full size, with a header whose color marks which side of the
 * exchange this device is on. newInstance packs the pair id and sender flag into arguments and
 * onCreate reads them back. onCreateView then looks up the picture and its description by pair id
 * and fills the layout.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.PictureMatcher;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

/**
 * Used to show the user the picture that they matched on one of the two devices.
 */

public class PictureMatchingCompleteFragment extends Fragment {
    private static final Logger log = Logger.getInstance();

    /**
     * Stays -1 when no arguments were given, and that id is still passed to the picture lookups.
     */
    private int selectedImagePairId = -1;
    private TextFormatter utils;
    private boolean isSender;

    /**
     * The keys written here must match the ones read in onCreate and onCreateView.
     */
    public static PictureMatchingCompleteFragment newInstance(int picturePairId, boolean isSender) {
        Bundle args = new Bundle();
        args.putInt("selected_image_pair_id", picturePairId);
        args.putBoolean("sender", isSender);
        PictureMatchingCompleteFragment fragment = new PictureMatchingCompleteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // retrieve fragment creation arguments
        Bundle args = getArguments();
        if (args != null) {
            selectedImagePairId = args.getInt("selected_image_pair_id");
            isSender = args.getBoolean("sender");
        }

        // Must be set before onCreateView, which styles the header through it.
        utils = TextFormatter.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {

        log.debug("PictureMatchingCompleteFragment", "onCreateView");

        // A saved value under the same key overrides the argument; when the key is absent the
        // argument value is kept.
        if (savedInstanceState != null) {
            // restore savedInstanceState
            selectedImagePairId = savedInstanceState.getInt("selected_image_pair_id", selectedImagePairId);
        }

        View view = layoutInflater.inflate(R.layout.fragment_picture_show, container, false);


        ImageView largeImage = (ImageView) view.findViewById(R.id.largeSizeImage);
        Integer fullSize = PictureMatcher.fullPictureForId(selectedImagePairId);

        // A null lookup leaves the layout's own image in place.
        if (fullSize != null) {
            largeImage.setImageResource(fullSize);
        }

        String contentDesc = PictureMatcher.contentDescForId(selectedImagePairId);
        log.info("PictureMatchingCompleteFragment", "onCreateView: image id: " + selectedImagePairId + ", desc: " + contentDesc);

        // The description is set even when the picture lookup returned null.
        largeImage.setContentDescription(contentDesc);

        TextView titleView = utils.asTextView(view.findViewById(R.id.picture_matching_complete), TextFormatter.robotoBold);
        String title = getResources().getString(R.string.picture_matching_complete_screen_header);
        titleView.setText(title);
        // Example: isSender true gives a red header and false gives an orange one.
        int color = isSender ? R.color.red : R.color.orange;
        titleView.setTextColor(getResources().getColor(color));
        titleView.setVisibility(View.VISIBLE);

        return view;
    }

}
