/*
 * Callback the host implements to receive the interrupt dialog's OK button.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;

public interface NetworkInterruptListener {
    void onButtonClicked(Button b);
}
