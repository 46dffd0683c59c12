/*
 * Handles a tap on one picture in the selection grid: it records the first pick on the fragment,
 * reports it to the fragment's listener and dims that picture.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

class PictureGridClickListener implements View.OnClickListener {
    final ImageView imageView;
    final PictureSelectionFragment fragment;

    PictureGridClickListener(PictureSelectionFragment fragment, ImageView imageView) {
        this.fragment = fragment;
        this.imageView = imageView;
    }

    /**
     * Lint's new-API warning is suppressed because setImageAlpha is reached only on Jelly Bean or
     * later.
     */
    @SuppressLint("NewApi")
    @Override
    public void onClick(View view) {
        // the image id is stored as the view's tag
        Integer pictureId = (Integer) view.getTag();
        // ensure that we only accept one picture selection during the lifetime of this fragment
        if (fragment.hasPictureSelected() == false) {
            // Setting the id makes hasPictureSelected return true, so later taps anywhere in the
            // grid are ignored.
            fragment.picturePairId = pictureId;
            PictureSelectionFragment.log.debug("PictureMatchingSelectionFragment", "createImageSelectionView: on image grid item click, pictureId=" + pictureId);
            fragment.listener.onPictureSelected(pictureId);
            // An alpha of 100 out of 255 leaves the picked picture about 39 percent opaque; older
            // releases use ImageView.setAlpha(int) instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                imageView.setAlpha(100);
            } else {
                imageView.setImageAlpha(100);
            }
        }
    }
}
