/*
 * Handles the exit dialog's yes button by reporting it to the activity's listener, finishing the
 * hosting activity, and then dismissing the dialog.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class ExitConfirmYesListener2 implements View.OnClickListener {
    final Button button;
    final ExitConfirmDialog2 dialog;

    ExitConfirmYesListener2(ExitConfirmDialog2 dialog, Button button) {
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // The listener is called first, while the activity is still alive.
        dialog.listener.onButtonClicked(button);
        // close the hosting activity
        dialog.getActivity().finish();
        // close down this dialog
        dialog.closeDialog();
    }
}
