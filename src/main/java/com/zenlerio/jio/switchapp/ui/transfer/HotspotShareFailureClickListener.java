/*
 * Passes the dialog's stored action button to its listener, then dismisses the dialog. The clicked
 * view itself is not used.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;

class HotspotShareFailureClickListener implements View.OnClickListener {
    final HotspotShareFailureDialog fragment;

    HotspotShareFailureClickListener(HotspotShareFailureDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.listener.onButtonClicked(fragment.actionButton);
        fragment.dismissDialog();
    }

}
