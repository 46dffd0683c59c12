/*
 * Sends a Google Analytics event whose category, action and label come from a three-string array,
 * using the shared tracker from AnalyticsTracker. Each accepted call overwrites the stored
 * category, action and event name fields, which start with default values, so afterwards they hold
 * the details of the most recent event.
 */
package com.zenlerio.jio.switchapp.utils;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenlerio.jio.jiocore.utils.Logger;

/**
 * <b>GoogleAnalyticsHelper</b> is a <code>Singleton</code> class for using
 * Google Analytics feature for JioSwitch.
 */
public class GoogleAnalyticsHelper {

    private static GoogleAnalyticsHelper instance = null;

    private String category = "JioSwitch";
    private String actionValue = "Onclick";
    private String eventName = "Default Event";


    private static final Logger logger = Logger.getInstance();

    private GoogleAnalyticsHelper() {

    }

    public static GoogleAnalyticsHelper getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsHelper();
        }
        return instance;
    }


    /**
     * Sends an event built from the given category, action and event name.
     */

    public boolean trackEvent(String[] jioAnyNumberDetails, Context context) {

        boolean isSuccessful = false;

        // The event is sent only when the array and context are non-null and the first three
        // entries are non-empty; otherwise nothing is sent and false is returned. For example
        // {"Menu", "Onclick", "Share"} sends category Menu, action Onclick and label Share.
        if ((jioAnyNumberDetails != null) && (context != null) &&
                (jioAnyNumberDetails.length != 0) && (!jioAnyNumberDetails[0].isEmpty()) &&
                (!jioAnyNumberDetails[1].isEmpty()) && (!jioAnyNumberDetails[2].isEmpty())) {

            // Passing the context here stores it for AnalyticsTracker, which uses it to build the
            // tracker if getTracker below creates it for the first time.
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
            category = jioAnyNumberDetails[0];
            actionValue = jioAnyNumberDetails[1];
            eventName = jioAnyNumberDetails[2];

            Tracker tracker = analyticsTracker.getTracker();
            logger.debug("GoogleAnalyticsEventListener",
                    "Got default tracker with details as category " + category +
                            " mActionValue " + actionValue + " mEventName " + eventName);

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(actionValue)
                    .setLabel(eventName)
                    .build());
            isSuccessful = true;

        }

        return isSuccessful;

    }

}
