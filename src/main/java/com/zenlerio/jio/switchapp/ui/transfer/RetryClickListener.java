/*
 * Handles a tap on a row's retry button. It hides and disables the button, sets the app to state 2
 * (drawn as waiting), raises the shared downloading flag that getView uses to hide or disable
 * checkboxes, and calls onDownloadRetry with the file size and true.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.objects.JioAppObject;

class RetryClickListener implements View.OnClickListener {

    final AppsListAdapter adapter;

    RetryClickListener(final AppsListAdapter a) {
        adapter = a;
    }

    @Override
    public void onClick(final View v) {
        // retryButton is known to be Enabled
        final TextView b = (TextView) v;
        b.setEnabled(false);
        b.setVisibility(View.INVISIBLE);

        AppsListFragment.selectedPosition = (Integer) b.getTag();
        final JioAppObject appObject = adapter.getItem(AppsListFragment.selectedPosition);
        appObject.setState(2);

        AppsListFragment.downloading = true;

        adapter.fragment.listener.onDownloadRetry(appObject, appObject.getFileSize(), true);
    }

}
