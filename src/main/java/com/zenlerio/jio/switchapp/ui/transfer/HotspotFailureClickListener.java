/*
 * Reports the captured button to the dialog's listener, then dismisses the dialog. The listener
 * runs while the dialog is still showing.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class HotspotFailureClickListener implements View.OnClickListener {

    final HotspotFailureDialog fragment;
    final Button button;

    HotspotFailureClickListener(HotspotFailureDialog fragment, Button button) {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        fragment.listener.onButtonClicked(button);

        fragment.closeDialog();
    }

}
