/*
 * Click handler for an AlertDialogFragment button; it reports the button to that dialog's listener
 * before calling closeDialog.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class ExitDialogButtonListener implements View.OnClickListener {
    final AlertDialogFragment dialog;
    final Button button;

    ExitDialogButtonListener(AlertDialogFragment dialog, Button button) {
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        dialog.listener.onButtonClicked(button);
        dialog.closeDialog();
    }
}
