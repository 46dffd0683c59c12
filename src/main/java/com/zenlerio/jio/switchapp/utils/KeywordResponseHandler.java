/*
 * Handles the network reply to a keyword request from KeywordSearchClient and ends each reply with
 * exactly one KeywordCallback call. A non-null body is parsed into the owner's keyword store, and
 * forceRefresh then chooses between onRefresh and onFinish. Failures, and successes with a null
 * body, go straight to onFinish.
 */
package com.zenlerio.jio.switchapp.utils;

import com.zenlerio.jio.jiocore.utils.network.NetworkResponse;
import com.zenlerio.jio.jiocore.utils.network.ResponseCallback;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

class KeywordResponseHandler implements ResponseCallback {
    final KeywordSearchClient owner;
    final KeywordCallback callback;
    final boolean forceRefresh;

    KeywordResponseHandler(KeywordSearchClient service, KeywordCallback mCallback, boolean force) {
        owner = service;
        callback = mCallback;
        forceRefresh = force;
    }

    @Override
    public void onSuccess(String tag, NetworkResponse response) {

        KeywordSearchClient.LOG.info("KeywordSearch", "response body on handle success " + response.getBody());
        if (response.getBody() == null) {
            callback.onFinish();
        } else {
            // The db-updated flag below is cleared whatever parseKeywords returns, because its
            // result is not checked here.
            owner.parseKeywords(response.getBody());

            //reset db update
            JioSwitchApplication.setBooleanPreference(SyncKeys.dbUpdatedKey, false);

            //if refresh needed
            if (forceRefresh) {
                // A forced refresh skips the timestamp update, so the stored time stays at its
                // earlier value.
                callback.onRefresh();
            } else {
                //update last keyword refresh timestamp.
                JioSwitchApplication.setLastSuccessfulPostTimestamp(System.currentTimeMillis());
                callback.onFinish();
            }
        }
    }

    @Override
    public void onFailure(String tag, NetworkResponse volleyError) {
        KeywordSearchClient.LOG.info("KeywordSearch", "response body on handle error " +
                (volleyError == null ? "-" : (volleyError.getBody() + "http error " +
                        (volleyError == null ? "-" : volleyError.getStatusCode()) +
                        (volleyError == null ? "-" : volleyError.getStatusMessage()))));

        // Stores the time the failed request was sent, not the current time, as the last post
        // timestamp.
        JioSwitchApplication.setLastSuccessfulPostTimestamp(this.owner.lastRequestTime);

        callback.onFinish();
    }
}
