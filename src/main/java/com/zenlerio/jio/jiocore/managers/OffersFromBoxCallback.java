package com.zenlerio.jio.jiocore.managers;

import com.zenlerio.jio.jiocore.utils.network.NetworkException;
import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;
import com.zenlerio.jio.jiocore.utils.network.ResponseCallback;

/**
 * Handles the reply to an offers request: each partner app gets the offer for its app id (or
 * none), and the list is saved. The listener gets true, or a NetworkException when the request
 * failed.
 */
class OffersFromBoxCallback implements ResponseCallback {
    final JioAppManager appManager;
    final ResultCallback listener;

    OffersFromBoxCallback(JioAppManager appManager, ResultCallback listener) {
        this.appManager = appManager;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String key, NetworkResponse response) {
        JioAppManager.logger.info("JioAppManager", "getOffers \"" + key + "\" COMPLETED");
        appManager.updatePartnerOffers(appManager.parseOffers(response.getBody()));
        appManager.savePartnerApps();
        appManager.loading = false;

        if (listener != null) {
            listener.onResult(true);
        }
    }

    @Override
    public void onFailure(String key, NetworkResponse response) {
        JioAppManager.logger.warn("JioAppManager", "getOffers \"" + key + "\" FAILED: HTTP " + (response == null ? "-" : response.getStatusCode()) + " " + (response == null ? "-" : response.getBody()));
        appManager.loading = false;

        if (listener != null) {
            listener.onResult(new NetworkException());
        }
    }
}
