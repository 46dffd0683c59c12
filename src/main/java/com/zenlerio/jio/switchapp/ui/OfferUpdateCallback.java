/*
 * Receives the result of an offer request for the apps list screen. It first turns off the
 * please-wait state, stamped with the current time. If the first result is a NetworkException, it
 * shows the service error. Otherwise it passes the stored bundle and the first result, when that
 * is a JioOfferObject, to showOfferDetails.
 */
package com.zenlerio.jio.switchapp.ui;

import android.os.Bundle;

import com.zenlerio.jio.jiocore.managers.ResultCallback;
import com.zenlerio.jio.jiocore.objects.JioOfferObject;
import com.zenlerio.jio.jiocore.utils.network.NetworkException;

class OfferUpdateCallback implements ResultCallback {

  final JioAppsListActivity activity;
  final Bundle bundle;

  /**
   * constructor
   * @param activity JioAppsListActivity
   * @param bundle offers update bundle
   */
  OfferUpdateCallback(JioAppsListActivity activity, Bundle bundle) {
    this.activity = activity;
    this.bundle = bundle;
  }

  @Override
  public void onResult(Object... results) {
    long current = System.currentTimeMillis();
    JioAppsListActivity.logger.debug("JioAppsListActivity", "getOfferFromServer.updateAvailable: OFFERS showPleaseWait(false) [" + current + "]");
    activity.turnOffPleaseWait(current);
    NetworkException e = null;
    if (results.length > 0 && results[0] instanceof NetworkException) {
      e = (NetworkException) results[0];
    }
    if (e != null) {
      JioAppsListActivity.logger.warn("JioAppsListActivity", "getOfferFromServer: OFFERS got service error response: " + e);
      activity.showServiceError();
    } else {
      // The offer stays null when results are empty or hold another type, and showOfferDetails is
      // still called with the bundle.
      JioOfferObject offer = null;
      if (results.length > 0 && results[0] instanceof JioOfferObject) {
        offer = (JioOfferObject) results[0];
      }
      activity.showOfferDetails(bundle, offer);
    }
  }
}
