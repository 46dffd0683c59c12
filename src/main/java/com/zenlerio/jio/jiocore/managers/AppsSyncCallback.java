package com.zenlerio.jio.jiocore.managers;

import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;

import java.util.HashMap;

/**
 * Handles the reply to the full app list from the box: after the partner apps are updated, the
 * offers for them are requested from the box with the same headers, and that request reports to
 * the listener.
 */
class AppsSyncCallback extends AppsSummaryCallback {
    final HashMap<String, String> headers;

    AppsSyncCallback(JioAppManager appManager, String boxUrl, HashMap<String, String> headers, ResultCallback listener) {
        super(appManager, boxUrl, listener);
        this.headers = headers;
    }

    @Override
    public void onSuccess(String key, NetworkResponse response) {
        updatePartnerApps(key, response);
        appManager.loading = false;
        appManager.requestOffersFromBox(serverUrl, headers, listener);
    }
}
