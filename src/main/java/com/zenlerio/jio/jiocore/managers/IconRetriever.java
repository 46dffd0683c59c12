/*
 * Fetches one app's icon. run resolves iconPath against serverUrl, asks the application's image
 * loader for it at 100 by 100 pixels, and passes an IconLoadListener that later sets the bitmap on
 * appObject. Any failure while building the URL or starting the load is logged with iconPath and
 * dropped.
 */
package com.zenlerio.jio.jiocore.managers;

import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.net.URL;

class IconRetriever implements Runnable {
    final JioAppManager appManager;
    final String serverUrl;
    final String iconPath;
    final JioAppObject appObject;

    IconRetriever(JioAppManager appManager, String serverUrl, String iconPath, JioAppObject appObject) {
        this.appManager = appManager;
        this.serverUrl = serverUrl;
        this.iconPath = iconPath;
        this.appObject = appObject;
    }

    @Override
    public void run() {
        try {
            URL httpServerUrl = new URL(serverUrl);
            JioAppManager.logger.debug("JioAppManager", "retrieveIconForApps serverUrl " + serverUrl);
            // A path starting with "/" replaces the server URL's whole path, while one without it
            // replaces only the last path segment.
            URL httpIconUrl = new URL(httpServerUrl, iconPath);
            String httpIconUrl2 = httpIconUrl.toExternalForm();
            JioAppManager.logger.debug("JioAppManager", "retrieveIconForApps icon ServerUrl " + httpServerUrl);
            com.nostra13.universalimageloader.core.assist.ImageSize imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(100, 100);
            JioSwitchApplication.getImageLoader().loadImage(httpIconUrl2, imageSize, new IconLoadListener(this));
        } catch (Exception exception) {
            JioAppManager.logger.warn("JioAppManager", "retrieveIconForApp() problem getting icon from box: " + iconPath);
        }
    }
}
