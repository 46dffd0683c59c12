/*
 * Callback the host implements to receive the failure dialog's button.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;

public interface HotspotFailureListener {
    void onButtonClicked(Button b);
}
