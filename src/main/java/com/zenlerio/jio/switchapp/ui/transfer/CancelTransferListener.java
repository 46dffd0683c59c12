/*
 * Host activity callback that receives whichever cancel-dialog button was pressed.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;

public interface CancelTransferListener {
    void onButtonClicked(Button button);
}
