/*
 * Handles a tap on a row's cancel icon. It stores the tagged position in the shared
 * selectedPosition, sets the app to state 9 (drawn as cancelled with a retry button) and passes it
 * to onCancelRequested.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.view.View;
import android.widget.ImageView;

import com.zenlerio.jio.jiocore.objects.JioAppObject;

    class CancelClickListener implements View.OnClickListener {

        final AppsListAdapter adapter;

        CancelClickListener(final AppsListAdapter a) {
            adapter = a;
        }

        @Override
        public void onClick(final View v) {
            final ImageView b = (ImageView) v;
            AppsListFragment.selectedPosition = (Integer) b.getTag();
            final JioAppObject appObject = adapter.getItem(AppsListFragment.selectedPosition);
            appObject.setState(9);

            adapter.fragment.listener.onCancelRequested(appObject);
        }
    }
