package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.ImageView;

/*
 * A ViewHolder class to optimize the performance of our ListView adapter
 */
class PicturePairingViewHolder {
    /**
     * Found once when the row is inflated, then reused when the row is recycled.
     */
    ImageView imageView;
}
