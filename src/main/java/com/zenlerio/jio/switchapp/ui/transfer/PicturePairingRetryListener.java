/*
 * Handles the pairing failure dialog's try-again button by reporting it to the activity's listener
 * and then dismissing the dialog.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class PicturePairingRetryListener implements View.OnClickListener {
    final PicturePairingFailureDialog dialog;
    final Button button;

    PicturePairingRetryListener(PicturePairingFailureDialog dialog, Button button) {
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // The listener is notified before the dialog is dismissed.
        dialog.listener.onButtonClicked(button);
        // end of callback. Close the dialog on this end
        dialog.closeDialog();
    }
}
