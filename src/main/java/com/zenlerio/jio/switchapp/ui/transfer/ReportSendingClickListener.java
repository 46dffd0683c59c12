/*
 * Sends the fragment's current nextButton to its listener; the field is read at click time, not
 * when this listener is built.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;

// nextButton listeners
class ReportSendingClickListener implements View.OnClickListener {

    final ReportSendingFragment f;

    ReportSendingClickListener(ReportSendingFragment f) {
        this.f = f;
    }

    @Override
    public void onClick(View view) {
        f.listener.onButtonClicked(f.nextButton);
    }
}
