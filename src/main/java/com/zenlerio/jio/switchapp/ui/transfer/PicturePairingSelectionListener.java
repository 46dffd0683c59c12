/*
 * Callback through which the picture grid reports a tapped picture's id.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

public interface PicturePairingSelectionListener {
    public void onPictureSelected(int index);
}
