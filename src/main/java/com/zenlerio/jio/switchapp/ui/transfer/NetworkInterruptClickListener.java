/*
 * Handles the dialog's single visible button. It reports the button to the host's listener, then
 * dismisses the dialog.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class NetworkInterruptClickListener implements View.OnClickListener {
     
    final NetworkInterruptDialog fragment;
    final Button button;

    NetworkInterruptClickListener(NetworkInterruptDialog fragment, Button button) {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        fragment.listener.onButtonClicked(button);

        fragment.closeDialog();
    }

}
