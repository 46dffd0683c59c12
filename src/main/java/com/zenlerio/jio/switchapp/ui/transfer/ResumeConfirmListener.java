/*
 * Host activity callback that receives whichever resume-dialog button was pressed.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;

public interface ResumeConfirmListener {
    void onButtonClicked(Button button);
}
