/*
 * Callback that UpgradeDialog requires of its host activity, given the pressed button.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.widget.Button;

public interface UpgradeDialogListener {

    public void onButtonClicked(Button button);
}
