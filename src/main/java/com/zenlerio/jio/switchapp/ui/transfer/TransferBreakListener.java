/*
 * Host activity callback that receives the broken-transfer dialog's OK button.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;

public interface TransferBreakListener {
    void onButtonClicked(Button button);
}
