/*
 * Handles the upgrade dialog's deny button the same way: setting skipFinish first means dismissing
 * through it leaves the splash activity running, and the callback decides what follows.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.Button;

class UpgradeDenyListener implements View.OnClickListener {
    final UpgradeDialog dialog;
    final Button button;

    UpgradeDenyListener(UpgradeDialog dialog, Button button) {
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        UpgradeDialog.skipFinish = true;
        dialog.listener.onButtonClicked(button);
        dialog.dismissDialog();
    }
}
