/*
 * Callback the thank-you fragment's host activity implements to receive next-button clicks.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;

public interface ButtonPressedListener {
    void onButtonClicked(Button button);
}
