/*
 * Receives image-loader callbacks for one row's icon request. The loaded bitmap is applied only
 * when the ImageView's tag still equals the requested URI, since recycled rows may have moved on
 * to another app. When a non-forced load fails while the fragment is offline, it asks the adapter
 * to reload the icon from the server.
 */
package com.zenlerio.jio.switchapp.ui.transfer;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.zenlerio.jio.jiocore.objects.JioAppObject;

class IconLoadingListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

    final AppsListAdapter adapter;
    final boolean forced;
    final ViewHolder holder;
    final JioAppObject appObject;

    IconLoadingListener(final AppsListAdapter a, final boolean forced, final ViewHolder holder, final JioAppObject appObject) {
        super();
        adapter = a;
        this.forced = forced;
        this.holder = holder;
        this.appObject = appObject;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        super.onLoadingStarted(imageUri, view);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failreason) {
        super.onLoadingFailed(imageUri, view, failreason);
        // Forced loads never retry, so the server fallback happens at most once per non-forced
        // load.
        if (!adapter.fragment.connected && !forced) {
            adapter.bindIconForced(holder, appObject);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        super.onLoadingCancelled(imageUri, view);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        final String viewUrl = (String) view.getTag();
        // A null tag (set in bindIcon when the app has its own bitmap) or a different URL marks
        // this result as stale, so it is dropped.
        if (viewUrl != null && viewUrl.equals(imageUri)) {
            ((ImageView) view).setImageBitmap(loadedImage);
        } else {
            AppsListFragment.log.warn("AppsListFragment", "onLoadingComplete(" + imageUri + ") tag=" + viewUrl + " TAG MISMATCH");
        }
    }
}
