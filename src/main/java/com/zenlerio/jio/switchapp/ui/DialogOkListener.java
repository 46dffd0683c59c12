/*
 * Dialog button handler that forwards any press, whatever the which value, to onDialogConfirmed on
 * the start activity.
 */
package com.zenlerio.jio.switchapp.ui;

import android.content.DialogInterface;

class DialogOkListener implements DialogInterface.OnClickListener {
    final StartActivity activity;

    DialogOkListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.onDialogConfirmed();
    }
}
