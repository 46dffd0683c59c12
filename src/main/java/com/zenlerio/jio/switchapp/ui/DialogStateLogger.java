package com.zenlerio.jio.switchapp.ui;

/**
 * Runnable that only logs the result of dialog.c(). The value is read when the task runs, not when
 * it is built, and no state is changed.
 */
class DialogStateLogger implements Runnable {
    final StartActivity activity;
    final android.support.v7.a.t dialog;

    DialogStateLogger(StartActivity activity, android.support.v7.a.t dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        android.support.v7.a.s shownDialog = this.dialog.c();
        StartActivity.logger.warning("StartActivity", "showMessage: dialog showing? " + shownDialog);
    }
}
