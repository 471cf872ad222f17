/*
 * Static accessors over one private preferences file, so no instance is kept. The stored count is
 * not cleared when the day changes, so it means something only after getDate has been checked
 * against today. The sync flag and key are read before the sync call is built. Writes use apply,
 * so they are queued to disk, yet a read right after them already sees the new value.
 */
package com.torrorex.faceswaper.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Daily values kept in preferences: the gold earned today (the count and the day it belongs
 * to), the per-task gold amounts, and the pending account sync (a flag and the key it sends).
 */
public class DailyCounterPrefs {
    private static final String PREFS = "daily_counter";

    /**
     * Looks the file up on every call; Android returns the same shared instance for one name, so
     * no field is needed to hold it.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The day the count belongs to; "" when nothing is stored. */
    public static String getDate(Context context) {
        return prefs(context).getString("date", "");
    }

    public static void setDate(Context context, String date) {
        prefs(context).edit().putString("date", date).apply();
    }

    /** The gold earned on the stored day. */
    public static int getCount(Context context) {
        // Gives 0 when nothing is stored, so a fresh install starts the day at no gold earned.
        return prefs(context).getInt("count", 0);
    }

    public static void setCount(Context context, int count) {
        prefs(context).edit().putInt("count", count).apply();
    }

    /**
     * Each task getter gives 0 until setTaskGold has stored the amounts.
     */
    public static int getDaySignGold(Context context) {
        return prefs(context).getInt("day_sign_gold", 0);
    }

    public static int getShareVideoGold(Context context) {
        return prefs(context).getInt("share_video_gold", 0);
    }

    public static int getLikeVideoGold(Context context) {
        return prefs(context).getInt("like_video_gold", 0);
    }

    public static int getShareAppGold(Context context) {
        return prefs(context).getInt("share_app_gold", 0);
    }

    /** The gold each daily task pays, as the server's gold info gives it. */
    public static void setTaskGold(Context context, int daySign, int shareVideo, int likeVideo, int shareApp) {
        // One edit with one apply stores all four amounts together, so a reader never sees a mix
        // of old and new values.
        prefs(context).edit().putInt("day_sign_gold", daySign).putInt("share_video_gold", shareVideo)
                .putInt("like_video_gold", likeVideo).putInt("share_app_gold", shareApp).apply();
    }

    public static boolean isSyncPending(Context context) {
        // Gives false when nothing is stored, so no sync is attempted on a fresh install.
        return prefs(context).getBoolean("sync_pending", false);
    }

    public static void setSyncPending(Context context, boolean pending) {
        prefs(context).edit().putBoolean("sync_pending", pending).apply();
    }

    /** What the pending sync sends with the user id; "" when nothing is stored. */
    public static String getSyncKey(Context context) {
        return prefs(context).getString("sync_key", "");
    }
}
