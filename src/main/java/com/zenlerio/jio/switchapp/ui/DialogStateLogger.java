/*
 * Holds a prepared AlertDialog builder. When run, it calls show(), which builds and displays the
 * dialog in one step, and then logs the returned dialog at warn level.
 */
package com.zenlerio.jio.switchapp.ui;

/**
 * Runnable that shows the dialog built by showMessage and logs it.
 */
class DialogStateLogger implements Runnable {
    final StartActivity activity;
    final android.support.v7.app.AlertDialog.Builder dialog;

    DialogStateLogger(StartActivity activity, android.support.v7.app.AlertDialog.Builder dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        android.support.v7.app.AlertDialog shownDialog = this.dialog.show();
        StartActivity.logger.warn("StartActivity", "showMessage: dialog showing? " + shownDialog);
    }
}
