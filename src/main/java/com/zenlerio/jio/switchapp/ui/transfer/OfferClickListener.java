/*
 * Handles a tap on a row's offer button. It disables the button at once so repeat taps do nothing
 * until getView rebinds the row, then passes the tagged position and its app to onOfferClicked.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.objects.JioAppObject;

class OfferClickListener implements View.OnClickListener {

    final AppsListAdapter adapter;

    OfferClickListener(final AppsListAdapter a) {
        adapter = a;
    }

    @Override
    public void onClick(final View v) {
        final TextView b = (TextView) v;
        b.setEnabled(false);
        AppsListFragment.selectedPosition = (Integer) b.getTag();
        final JioAppObject appObject = adapter.getItem(AppsListFragment.selectedPosition);

        adapter.fragment.listener.onOfferClicked(AppsListFragment.selectedPosition, appObject);
    }
}
