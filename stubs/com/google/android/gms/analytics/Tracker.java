// Stand-in for Google Analytics' Tracker (play-services-analytics), not the real library: only the
// members the app calls. Hits are accepted and dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String screenName;
    private boolean autoActivityTracking;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        this.autoActivityTracking = enabled;
    }

    public void send(Map<String, String> params) {
    }
}
