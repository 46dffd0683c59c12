/*
 * On a click, reports the chosen picture index to the fragment's listener and disables the button,
 * so the same choice is not sent twice.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class PicturePairingButtonClickListener implements View.OnClickListener {

    final PicturePairingSelectionFragment f;
    final Button button;

    PicturePairingButtonClickListener(
            PicturePairingSelectionFragment f, Button button) {

        this.f = f;
        this.button = button;
    }

    @Override
    public void onClick(View view) {

        // An index of -1 means no picture has been tapped yet, so the click does nothing and the
        // button stays enabled.
        if (f.listener != null && PicturePairingSelectionFragment.selectedIndex >= 0) {

            PicturePairingSelectionFragment.log.debug("PicturePairingSelectionFragment",
                    "button onClick mSelectedIndex=" + PicturePairingSelectionFragment.selectedIndex);

            f.listener.onPictureSelected(PicturePairingSelectionFragment.selectedIndex);
            button.setEnabled(false);
        }
    }
}
