/*
 * Callback receiving whichever of the dialog's two buttons was pressed.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;

public interface MobileDataListener {
    void onButtonClicked(Button b);
}
