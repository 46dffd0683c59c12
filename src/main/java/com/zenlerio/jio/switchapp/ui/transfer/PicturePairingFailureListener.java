package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;

/**
 * Listener used by PicturePairingFailureDialog when a button is pushed.
 */
public interface PicturePairingFailureListener {

    /**
     * called by PicturePairingFailureDialog when a button is pushed.
     *
     * @param button which button was pushed
     */
    void onButtonClicked(Button button);

}
