package com.zenlerio.jio.jiocore.managers;

/**
 * Handles the reply to an offers request sent to the server, the same way as one sent to the box.
 */
class OffersFromServerCallback extends OffersFromBoxCallback {

    OffersFromServerCallback(JioAppManager appManager, ResultCallback listener) {
        super(appManager, listener);
    }
}
