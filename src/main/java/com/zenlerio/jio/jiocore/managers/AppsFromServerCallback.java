package com.zenlerio.jio.jiocore.managers;

import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;

/**
 * Handles the reply to the eligible app list from the server: after the partner apps are
 * updated, the offers for them are requested from the server, and that request reports to the
 * listener.
 */
class AppsFromServerCallback extends AppsSummaryCallback {

    AppsFromServerCallback(JioAppManager appManager, String serverUrl, ResultCallback listener) {
        super(appManager, serverUrl, listener);
    }

    @Override
    public void onSuccess(String key, NetworkResponse response) {
        updatePartnerApps(key, response);
        appManager.loading = false;
        appManager.requestOffersFromServer(appManager.getCurrentAppsJson(), listener);
    }
}
