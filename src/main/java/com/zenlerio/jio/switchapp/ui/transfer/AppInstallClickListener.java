/*
 * Handles a tap on a row's install button. It reads the row position from the button tag, stores
 * it in the fragment's shared selectedPosition, sets that app to state 5 and passes the app to
 * onAppActionRequested.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.objects.JioAppObject;

class AppInstallClickListener implements View.OnClickListener {

    final AppsListAdapter adapter;

    AppInstallClickListener(final AppsListAdapter a) {
        adapter = a;
    }

    @Override
    public void onClick(final View v) {
        final TextView b = (TextView) v;
        AppsListFragment.selectedPosition = (Integer) b.getTag();
        final JioAppObject appObject = adapter.getItem(AppsListFragment.selectedPosition);
        appObject.setState(5);
        AppsListFragment.log.warn("app install callback ", appObject.getAppName());
        adapter.fragment.listener.onAppActionRequested(appObject);
    }
}
