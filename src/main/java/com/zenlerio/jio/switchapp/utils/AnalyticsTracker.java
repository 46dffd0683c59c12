/*
 * Lazily creates one shared instance that hands out a single Google Analytics tracker, configured
 * from the global_tracker XML resource, and can switch on automatic activity tracking.
 */
package com.zenlerio.jio.switchapp.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zenlerio.jio.switchapp.R;

/**
 * <b>AnalyticsTracker</b> is a <code>Singleton</code> class for using Google Analytics tracking
 * feature.
 */
public class AnalyticsTracker {

    private static AnalyticsTracker instance = null;
    private Tracker tracker = null;
    private boolean initFlag = false;
    private static Context appContext;

    private AnalyticsTracker() {

    }

    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        // Replaced on every call, and getTracker uses whichever context was stored last when it
        // first builds the tracker, so getInstance must be called before it.
        appContext = context;
        return instance;
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
            // The tracker is created once; every later call returns this same object.
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    public void enableTracking() {
        if (tracker == null) {
            tracker = this.getTracker();
        }
        tracker.enableAutoActivityTracking(true);
    }
}
