// Stand-in for Google Analytics: no analytics service can be had here; its trackers write their
// hits to the log (see Tracker).
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource is for the analytics service, which is not here. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
