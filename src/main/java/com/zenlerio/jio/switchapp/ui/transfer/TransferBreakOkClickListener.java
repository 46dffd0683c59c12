/*
 * Handles the OK button of TransferBreakDialogFragment: it passes the button to the fragment's
 * listener, then dismisses the dialog.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class TransferBreakOkClickListener implements View.OnClickListener {

    final TransferBreakDialogFragment f;
    final Button button;

    TransferBreakOkClickListener(TransferBreakDialogFragment f, Button button) {
        this.f = f;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // The listener can read the button's tag to identify it.
        f.listener.onButtonClicked(button);
        f.dismissDialog();
    }
}
