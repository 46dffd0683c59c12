/*
 * On a confirm tap, passes the fragment's running byte total, selected count and selected-app list
 * to the fragment's AppSelectionListener. AppCheckBoxListener maintains those three values.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

class AppSelectionConfirmListener implements View.OnClickListener {
    final AppSelectionFragment		owner;

    AppSelectionConfirmListener(AppSelectionFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onClick(View v) {
        owner.listener.onAppSelectionChanged(owner.totalBytes, owner.totalClassCount, owner.selectedApps);
    }
}
