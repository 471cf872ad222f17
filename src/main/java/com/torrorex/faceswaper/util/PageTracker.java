/*
 * Both methods get the Tracker from MyApplication, so they need the application object to be that
 * class or the cast throws. trackPage sets the screen name on the shared tracker before sending
 * the screen view, so later hits from that tracker carry the name too.
 */
package com.torrorex.faceswaper.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torrorex.faceswaper.app.MyApplication;

/**
 * Reports screens and events through the application's analytics tracker.
 */
public class PageTracker {

    public static void trackPage(Activity activity, String pageName) {
        Tracker tracker = ((MyApplication) activity.getApplication()).getTracker();
        tracker.setScreenName(pageName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The event's category is the screen (or other context) it happened in.
     */
    public static void onEvent(Context context, String event) {
        Tracker tracker = ((MyApplication) context.getApplicationContext()).getTracker();
        // The category is the simple class name of the context passed in. An Activity gives its
        // own name; an application context gives the application class's name.
        tracker.send(new HitBuilders.EventBuilder(context.getClass().getSimpleName(), event).build());
    }
}
