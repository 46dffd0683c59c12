/*
 * Callbacks that the row click listeners use to hand a user's action on one app (install, retry,
 * offer tap, cancel) to the fragment's listener; progress and list-refresh callbacks are also
 * declared.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.util.SparseArray;

import com.zenlerio.jio.jiocore.objects.JioAppObject;

public interface AppActionListener {
    void onAppActionRequested(JioAppObject appObject);

    void onDownloadRetry(JioAppObject appObject, long totalsize, boolean fromserver);

    void onProgressUpdate(final SparseArray<JioAppObject> appStatusArray, final long totalOffered);

    void refreshAppList();

    void onOfferClicked(final int position, final JioAppObject appObject);

    void onCancelRequested(final JioAppObject appObject);
}
