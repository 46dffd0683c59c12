package com.zenlerio.jio.switchapp.ui.transfer;

/**
 * Activities containing {@link PicturePairingSelectionFragment} MUST implement this interface.
 */
public interface PicturePairingSelectionListener2 {
    /**
     * Receives the zero-based row index of the chosen picture, 0 to 2.
     */
    void onPictureSelected(int position);
}
