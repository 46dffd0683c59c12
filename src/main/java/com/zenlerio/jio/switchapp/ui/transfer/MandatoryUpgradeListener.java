/*
 * Callback the host implements to receive the upgrade dialog's yes button.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;

public interface MandatoryUpgradeListener {
    void onButtonClicked(Button b);
}
