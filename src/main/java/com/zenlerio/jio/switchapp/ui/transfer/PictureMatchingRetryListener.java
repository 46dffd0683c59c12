/*
 * Handles the single button of the picture-matching failure dialog by reporting it to the
 * activity's listener and then dismissing the dialog.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class PictureMatchingRetryListener implements View.OnClickListener {
    final Button button;
    final PictureMatchingFailureDialog dialog;

    PictureMatchingRetryListener(PictureMatchingFailureDialog dialog, Button button) {
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // The button's tag holds its text resource id, which varies with the number of remaining
        // attempts.
        dialog.listener.onButtonClicked(button);
        // end of callback. Close the dialog on this end
        dialog.closeDialog();
    }
}
