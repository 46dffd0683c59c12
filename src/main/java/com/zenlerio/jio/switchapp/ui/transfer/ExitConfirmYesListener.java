/*
 * Click handler for the exit dialog's yes button: the host hears about the button first, and only
 * then is the dialog dismissed.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class ExitConfirmYesListener implements View.OnClickListener {
    final ExitConfirmDialog dialog;
    final Button button;

    ExitConfirmYesListener(ExitConfirmDialog dialog, Button button) {
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        dialog.listener.onButtonClicked(button);
        dialog.dismissDialog();
    }
}
