/*
 * Forwards install-button clicks from the apps list to the fragment's host activity, asking it to
 * refresh the app list.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;

class InstallClickListener implements View.OnClickListener {

    final AppsListFragment owner;

    InstallClickListener(AppsListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.listener.refreshAppList();
    }
}
