/*
 * Continue button handler for the password dialog. A non-empty field sends the dialog's SSID and
 * the typed password to the listener. An empty field leaves the dialog open, with a hint asking
 * for the password.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.EditText;

import com.zenlerio.jio.switchapp.R;

class PasswordSubmitListener implements View.OnClickListener {
    final WifiPasswordInputDialogFragment fragment;

    final EditText passwordText;

    PasswordSubmitListener(WifiPasswordInputDialogFragment fragment, EditText passwordText) {
        super();
        this.fragment = fragment;
        this.passwordText = passwordText;
    }

    @Override
    public void onClick(View v) {

        String password = passwordText.getText().toString();
        // Any non-empty text counts, including text made only of spaces.
        if (password.length() > 0) {
            // return the password to the attached activity to continue
            fragment.listener.onPasswordEntered(fragment.ssid, password);
        } else {
            // alert the user this is required
            passwordText.setHint(R.string.dialog_password_blank);
        }
        WifiPasswordInputDialogFragment.logger.info( "WifiPasswordInputDialogFragment","onClick() password entered for " + fragment.ssid);
    }
}
