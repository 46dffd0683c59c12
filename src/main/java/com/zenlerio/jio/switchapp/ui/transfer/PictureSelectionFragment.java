package com.zenlerio.jio.switchapp.ui.transfer;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.PictureMatcher;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;
import com.zenlerio.jio.switchapp.utils.TextFormatter;

import java.util.ArrayList;

/**
 * Shows either a shuffled 3 x 3 grid to pick a picture from or, when a picture pair id is given,
 * that single picture on an orange background.
 */
public class PictureSelectionFragment extends Fragment {

    static final Logger log = Logger.getInstance();
    /**
     * The nine grid cells in row-major order. The selection loop relies on there being exactly
     * nine entries.
     */
    private final int[] imageViewIds =
            {
                    R.id.imageView00, R.id.imageView01, R.id.imageView02,
                    R.id.imageView10, R.id.imageView11, R.id.imageView12,
                    R.id.imageView20, R.id.imageView21, R.id.imageView22
            };
    PicturePairingSelectionListener listener;
    /**
     * -1 means no picture has been chosen yet. The grid click listener writes the chosen id here.
     */
    int picturePairId;
    private String peerName;
    private TextFormatter utils;
    private int transferType;

    /**
     * @param mImage   the picture pair id to display, or -1 to show the selection grid
     * @param mLabelIn the peer's label shown in the selection instructions
     * @return the fragment to be put in a view
     */
    public static PictureSelectionFragment newInstance(int mImage, String mLabelIn) {
        log.debug("PictureMatchingSelectionFragment", "newInstance(" + mImage + "," + mLabelIn + ")");

        Bundle args = new Bundle();
        // The same literal keys are read back when the fragment is created, so both places must
        // stay in step.
        args.putInt("com.zenlerio.jio.jioswitch.picture.matching.show.picture", mImage);
        args.putString("com.zenlerio.jio.jioswitch.picture.matching.peel.label", mLabelIn);
        PictureSelectionFragment fragment = new PictureSelectionFragment();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // retrieve fragment creation arguments
        Bundle args = getArguments();
        if (args != null) {
            // Absent keys leave transferType and picturePairId at -1.
            transferType = args.getInt("com.zenlerio.jio.jioswitch.transfer_type", -1);
            picturePairId = args.getInt("com.zenlerio.jio.jioswitch.picture.matching.show.picture", -1);
            peerName = args.getString("com.zenlerio.jio.jioswitch.picture.matching.peel.label");
            log.info("PictureMatchingSelectionFragment", "mTransferType: " + transferType + ", mPicturePairId: " + picturePairId + ", mHotspotName=" + peerName);
        }

        utils = TextFormatter.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {

        log.debug("PictureMatchingSelectionFragment", "onCreateView() mPicturePairId=" + picturePairId);

        // Use the picturePair id as a convenient indicator
        return picturePairId != -1 ? createSingleImageView(layoutInflater, container)
                : createImageSelectionView(layoutInflater, container);
    }


    private View createSingleImageView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        log.debug("PictureMatchingSelectionFragment", "createSingleImageView: " + picturePairId);

        View view = layoutInflater.inflate(R.layout.fragment_picture_show, viewGroup, false);

        ImageView largeImage = (ImageView) view.findViewById(R.id.largeSizeImage);
        Integer fullSize = PictureMatcher.fullPictureForId(picturePairId);

        if (fullSize != null) {
            largeImage.setImageResource(fullSize);
        }

        // In this single-picture view the title shared with the completion screen is hidden.
        largeImage.setBackgroundColor(getResources().getColor(R.color.orange));
        String contentDesc = PictureMatcher.contentDescForId(picturePairId);
        log.info("PictureMatchingSelectionFragment", "createSingleImageView: image id: " + picturePairId + ", desc: " + contentDesc);

        largeImage.setContentDescription(contentDesc);

        TextView titleView = utils.asTextView(view.findViewById(R.id.picture_matching_complete), TextFormatter.robotoBold);
        titleView.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * Initial configuration of the picture matching selection. Show the user a 3 x 3 grid of
     * shuffled images, one of which their peer might have chosen.
     *
     * @return view to be displayed in the fragment's host container
     */
    private View createImageSelectionView(LayoutInflater layoutInflater, ViewGroup viewGroup) {

        log.debug("PictureMatchingSelectionFragment", "createImageSelectionView");

        // create the layout containing picture images
        View view = layoutInflater.inflate(R.layout.fragment_picture_select_grid, viewGroup, false);

        // assign the instruction text
        TextView view1 = utils.asTextView(view.findViewById(R.id.instruction), TextFormatter.robotoRegular);

        float scaling = 1.0f;
        String peer;
        int color = 0;

        log.info("PictureMatchingSelectionFragment", "createImageSelectionView: mPeerLabel=" + peerName);

        // A known peer name is drawn in red at 1.2x size. Otherwise a generic phrase is used with
        // colour 0 at normal size.
        if (peerName != null) {
            peer = peerName;
            color = TextFormatter.redColor;
            scaling = 1.20f;
        } else {
            peer = "the other phone";
        }

        String instructionText = getResources().getString(R.string.picture_matching_select_message, peer);

        Spanned scaled = utils.formatSpans(instructionText, color, Typeface.NORMAL, scaling);
        view1.setText(scaled);

        // Randomize the image ids to display in the grid
        ArrayList<Integer> imageList = PictureMatcher.getInstance().shuffledIds();

        // Map these image ids to 9 images matching the well-known ids above
        for (int i = 0; i < 9; i++) {
            // shuffledIds must hold at least nine ids, and only the first nine are shown.
            Integer imageId = imageList.get(i);
            // The result is unboxed when passed to getDrawable, so every shuffled id needs a small
            // picture.
            Integer image = PictureMatcher.smallPictureForId(imageId);

            String contentDesc = PictureMatcher.contentDescForId(imageId);

            log.debug("PictureMatchingSelectionFragment", "createImageSelectionView: image id: " + imageId + ", desc: " + contentDesc);
            ImageView view2 = (ImageView) view.findViewById(imageViewIds[i]);

            view2.setClickable(true);

            Drawable drawable = getResources().getDrawable(image);
            if (drawable != null) {
                view2.setImageDrawable(drawable);
            }
            // We'll make sure to use the image id as a tag for this image
            view2.setTag(imageId);
            view2.setContentDescription(contentDesc);

            view2.setOnClickListener(new PictureGridClickListener(this, view2));
        }
        return view;
    }

    /**
     * True once a grid picture has been chosen, or when the fragment was created to show one
     * picture.
     */
    final boolean hasPictureSelected() {
        return picturePairId != -1;
    }

    /**
     * The listener is only cast when getActivity() returns non-null; otherwise it stays null. A host that
     * does not implement PicturePairingSelectionListener makes attaching throw.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        android.support.v4.app.FragmentActivity parentActivity = getActivity();
        if (parentActivity != null) {
            try {
                listener = (PicturePairingSelectionListener) parentActivity;
            } catch (ClassCastException e) {
                throw new ClassCastException(parentActivity.toString()
                        + " must implement PicturePairingSelectionListener");
            }
        }
    }

}
