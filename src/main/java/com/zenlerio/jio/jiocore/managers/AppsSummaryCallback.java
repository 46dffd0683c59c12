package com.zenlerio.jio.jiocore.managers;

import com.zenlerio.jio.jiocore.objects.JioAppObject;
import com.zenlerio.jio.jiocore.utils.network.NetworkException;
import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;
import com.zenlerio.jio.jiocore.utils.network.ResponseCallback;

import java.util.LinkedHashMap;

/**
 * Handles the reply to an app list request: the store id and the categories of the reply replace
 * the partner apps (keeping the known state of each app and the installed apps the reply left
 * out), and the list is saved. The listener gets true when the reply held a list, and a
 * NetworkException when the request failed.
 */
class AppsSummaryCallback implements ResponseCallback {
    final JioAppManager appManager;
    final String serverUrl;
    final ResultCallback listener;

    AppsSummaryCallback(JioAppManager appManager, String serverUrl, ResultCallback listener) {
        this.appManager = appManager;
        this.serverUrl = serverUrl;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String key, NetworkResponse response) {
        boolean updated = updatePartnerApps(key, response);
        appManager.loading = false;

        if (listener != null) {
            listener.onResult(updated);
        }
    }

    @Override
    public void onFailure(String key, NetworkResponse response) {
        JioAppManager.logger.warn("JioAppManager", "getApps \"" + key + "\" FAILED: HTTP " + (response == null ? "-" : response.getStatusCode()) + " " + (response == null ? "-" : response.getBody()));
        appManager.loading = false;

        if (listener != null) {
            listener.onResult(new NetworkException());
        }
    }

    /**
     * The icons of the apps are fetched relative to serverUrl.
     */
    boolean updatePartnerApps(String key, NetworkResponse response) {
        JioAppManager.logger.info("JioAppManager", "getApps \"" + key + "\" COMPLETED");
        appManager.parseStoreId(response);
        LinkedHashMap<String, JioAppObject> apps = appManager.parseCategories(response.getBody(), serverUrl);

        if (apps == null) {
            return false;
        }
        for (JioAppObject app : apps.values()) {
            appManager.restoreAppState(app);
        }
        appManager.mergeExistingPartnerApps(apps);
        appManager.savePartnerApps();
        JioAppManager.logger.info("JioAppManager", "getApps: there are " + apps.size() + " partner apps");
        return true;
    }
}
