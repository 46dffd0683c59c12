/*
 * Handles the resume button of ResumeConfirmDialogFragment: it passes the button to the fragment's
 * listener, then dismisses the dialog.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class ResumeYesClickListener implements View.OnClickListener {

    final ResumeConfirmDialogFragment d;
    final Button button;

    ResumeYesClickListener(ResumeConfirmDialogFragment d, Button button) {
        this.d = d;
        this.button = button;
    }

    @Override
    public void onClick(View view) { //Resume
        // The listener is told before the dialog is dismissed.
        d.listener.onButtonClicked(button);
        d.dismissDialog();
    }
}
