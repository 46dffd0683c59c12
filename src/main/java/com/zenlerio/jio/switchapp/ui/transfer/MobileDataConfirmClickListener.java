/*
 * Handles the continue button. It reports the button captured at construction to the host's
 * listener, then dismisses the dialog.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class MobileDataConfirmClickListener implements View.OnClickListener {
    final MobileDataConfirmDialog fragment;
    final Button button;

    MobileDataConfirmClickListener(MobileDataConfirmDialog fragment, Button button) {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        fragment.listener.onButtonClicked(button);

        fragment.closeDialog();
    }

}
