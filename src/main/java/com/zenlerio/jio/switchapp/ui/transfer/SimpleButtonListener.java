/*
 * Single callback that receives a clicked Button.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;

public interface SimpleButtonListener {
    void onButtonClicked(Button b);
}
