/*
 * Receives the image loader's success callback for one icon and stores the bitmap on its
 * IconRetriever's app object; other callbacks keep the inherited behaviour.
 */
package com.zenlerio.jio.jiocore.managers;

import android.graphics.Bitmap;
import android.view.View;

class IconLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
    final IconRetriever owner;

    IconLoadListener(IconRetriever owner) {
        this.owner = owner;
    }

    @Override
    public void onLoadingComplete(String iconUri, View view, Bitmap bitmapIcon) {
        JioAppManager.logger.debug("JioAppManager", "retrieveIconForApps onLoadingComplete iconUri " + iconUri);
        owner.appObject.setIcon(bitmapIcon);
    }
}
