/*
 * Handles the exit dialog's no button by reporting it to the activity's listener and then
 * dismissing the dialog.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class ExitConfirmNoListener2 implements View.OnClickListener {
    final Button button;
    final ExitConfirmDialog2 dialog;

    ExitConfirmNoListener2(ExitConfirmDialog2 dialog, Button button) {
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // The hosting activity keeps running; only the dialog closes.
        dialog.listener.onButtonClicked(button);
        // close down this dialog
        dialog.closeDialog();
    }
}
