package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;

/**
 * Listener used by ExitConfirmDialog2 when a button is pushed.
 */
public interface ExitConfirmListener {

    /**
     * called by ExitConfirmDialog2 when a button is pushed.
     *
     * @param button which button was pushed
     */
    void onButtonClicked(Button button);

}
