/*
 * Each value is stored next to a second entry, its key plus ".expires", which holds its deadline
 * in epoch milliseconds; a read compares the clock against that deadline.
 */
package com.torrorex.faceswaper.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** Strings kept in preferences for a limited time; an expired value reads as null. */
public class PreferenceCache {
    private static final String PREFS = "preference_cache";

    private final SharedPreferences prefs;

    private PreferenceCache(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static PreferenceCache get(Context context) {
        return new PreferenceCache(context);
    }

    /** Keeps {@code value} under {@code key} for {@code seconds}. */
    public void put(String key, String value, int seconds) {
        // seconds * 1000L is computed in long, so long spans don't overflow; e.g. 60 seconds
        // stored at time T expires at T + 60000.
        prefs.edit()
                .putString(key, value)
                .putLong(key + ".expires", System.currentTimeMillis() + seconds * 1000L)
                .apply();
    }

    public String getString(String key) {
        // A missing deadline defaults to 0, so a key never put reads as expired; the >= makes a
        // value vanish exactly at its deadline.
        if (System.currentTimeMillis() >= prefs.getLong(key + ".expires", 0)) {
            return null;
        }
        return prefs.getString(key, null);
    }
}
