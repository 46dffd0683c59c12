/*
 * Callback the host implements to receive the share-failure dialog's button.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;

public interface HotspotShareFailureListener {

    void onButtonClicked(Button b);

}
