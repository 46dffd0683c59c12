/*
 * Handles the continue button of CancelTransferDialogFragment: the button, whose tag names it,
 * goes to the fragment's listener, and then the dialog is dismissed.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class CancelTransferContinueClickListener implements View.OnClickListener {

    final CancelTransferDialogFragment f;
    final Button button;

    CancelTransferContinueClickListener(CancelTransferDialogFragment f, Button button) {
        this.f = f;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        f.listener.onButtonClicked(button);
        f.dismissDialog();
    }
}
