/*
 * Click handler for the exit dialog's no button: it reports the button to the dialog's listener,
 * then dismisses the dialog, in that order.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class ExitConfirmNoListener implements View.OnClickListener {
    final ExitConfirmDialog dialog;
    final Button button;

    ExitConfirmNoListener(ExitConfirmDialog dialog, Button button) {
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        dialog.listener.onButtonClicked(button);
        dialog.dismissDialog();
    }
}
