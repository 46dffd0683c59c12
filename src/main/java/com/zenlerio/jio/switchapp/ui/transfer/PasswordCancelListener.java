/*
 * Cancel button handler for the password dialog. It logs the SSID and reports the cancellation as
 * onPasswordEntered with both arguments null.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;

class PasswordCancelListener implements View.OnClickListener {
    final WifiPasswordInputDialogFragment fragment;

    PasswordCancelListener(WifiPasswordInputDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        WifiPasswordInputDialogFragment.logger.info( "WifiPasswordInputDialogFragment","onClick() cancelled password entry " + fragment.ssid);
        fragment.listener.onPasswordEntered(null, null);
    }
}
