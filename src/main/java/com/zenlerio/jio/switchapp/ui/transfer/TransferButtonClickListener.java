/*
 * Forwards clicks on the transfer screen's action button to the fragment's listener, logging the
 * button's tag first.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class TransferButtonClickListener implements View.OnClickListener {
    final DataClassTransferFragment fragment;

    TransferButtonClickListener(DataClassTransferFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        DataClassTransferFragment.logger.info(DataClassTransferFragment.TAG, "onclick(" + v + ") mCallback: "
                + fragment.listener + ", button tag: " + fragment.actionButton.getTag());
        // Passes the fragment's actionButton rather than v; its tag holds the current label's
        // string resource id, which tells the listener whether cancel, continue or exit was
        // pressed.
        fragment.listener.onButtonClicked((Button) fragment.actionButton);
    }
}
