// Stand-in for a Google Analytics tracker: with no analytics service here, a hit is written to the
// log with the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    Tracker() {
    }

    /**
     * Ignored here, like the switch below, while the SDK's tracker turns this collection on or
     * off.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Analytics", "screen " + screenName + ": " + hit);
    }
}
