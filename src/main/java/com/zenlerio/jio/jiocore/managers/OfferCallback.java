/*
 * Carries the reply to one offer request for the given offerId and appId back to a JioAppManager
 * and an optional ResultCallback. On success the manager parses the body and the resulting object
 * goes to the callback. On failure the body is read as an OfferError. A consumer offer error
 * removes that offer from the app and the callback gets false. Any other failure, including a null
 * response, gives the callback a NetworkException.
 */
package com.zenlerio.jio.jiocore.managers;

import com.zenlerio.jio.jiocore.objects.JioOfferObject;
import com.zenlerio.jio.jiocore.objects.OfferError;
import com.zenlerio.jio.jiocore.utils.network.NetworkException;
import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;
import com.zenlerio.jio.jiocore.utils.network.ResponseCallback;

/**
 * Handles the reply to an offer request. Both paths clear the manager's loading flag before the
 * listener is called, whether the body parsed or not.
 */
class OfferCallback implements ResponseCallback {
    final JioAppManager appManager;
    final ResultCallback listener;
    final int offerId;
    final int appId;

    OfferCallback(JioAppManager appManager, ResultCallback listener, int offerId, int appId) {
        this.appManager = appManager;
        this.listener = listener;
        this.offerId = offerId;
        this.appId = appId;
    }

    @Override
    public void onSuccess(String key, NetworkResponse response) {
        JioAppManager.logger.warn("JioAppManager", "getOfferFromServer \"" + key + "\" COMPLETED");
        JioOfferObject jioOfferObject = appManager.parseOffer(response.getBody());
        JioAppManager.logger.info("JioAppManager", "getOfferFromServer offerDetails: " + jioOfferObject);
        appManager.loading = false;

        if (listener != null) {
            listener.onResult(jioOfferObject);
        }
    }

    @Override
    public void onFailure(String key, NetworkResponse response) {
        // A null response logs "-" for both status code and body.
        JioAppManager.logger.warn("JioAppManager", "getOfferFromServer COULD NOT GET FROM SERVER!! HTTP " + (response == null ? "-" : response.getStatusCode()) + " " + (response == null ? "-" : response.getBody()));
        appManager.loading = false;
        OfferError offerError = response == null ? null : new OfferError(response.getBody());
        // False when the response is null, when the parsed error reports none, or when it is not a
        // consumer offer error.
        boolean removeOffer = offerError != null && offerError.hasError() && offerError.isConsumerOfferError();

        if (removeOffer) {
            JioAppManager.logger.info("JioAppManager", "getOfferFromServer: remove offer " + offerId + " from app " + appId);
            appManager.clearOfferForApp(offerId, appId);
        }

        if (listener != null) {
            if (removeOffer) {
                listener.onResult(false);
            } else {
                JioAppManager.logger.debug("JioAppManager", "getOfferFromServer: offerError=" + offerError);
                listener.onResult(new NetworkException());
            }
        }
    }
}
