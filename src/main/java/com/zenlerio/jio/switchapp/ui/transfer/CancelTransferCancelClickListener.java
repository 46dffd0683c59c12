/*
 * Handles the cancel button of CancelTransferDialogFragment: it passes that button to the
 * fragment's listener, then dismisses the dialog.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class CancelTransferCancelClickListener implements View.OnClickListener {

    final CancelTransferDialogFragment f;
    final Button button;

    CancelTransferCancelClickListener(CancelTransferDialogFragment f, Button button) {
        this.f = f;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // The listener is told before the dialog is dismissed.
        f.listener.onButtonClicked(button);
        f.dismissDialog();
    }
}
