/*
 * Wraps one private SharedPreferences file with a getter and a setter per key. Three lookups read
 * the system instead: connectivity, locale country and installer package. Setters use apply: the
 * write reaches disk in the background, but the next getter in the same process already sees the
 * new value. Missing keys fall back to defaults: "" for the dates, 0 for limit state and gift
 * index, and true for the first-launch, guide and upload flags. getKey is the only getter that
 * writes.
 */
package com.torrorex.faceswaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torrorex.faceswaper.manager.UserManager;

import java.util.UUID;

/**
 * The network state, what the start-up report sends (country, channel, install key, user id),
 * and small values kept in preferences: dates of the once-a-day jobs, the limit state, the
 * one-time guides, the sticker usage and the last gift style.
 */
public class NetworkUtils {
    /**
     * Renaming the file or any key below loses the values stored on existing installs.
     */
    private static final String PREFS = "network_utils";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline. isConnected
        // is true only for an established connection, not one still connecting.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getLastUploadDate(Context context) {
        return prefs(context).getString("last_upload_date", "");
    }

    public static void setLastUploadDate(Context context, String date) {
        prefs(context).edit().putString("last_upload_date", date).apply();
    }

    public static boolean isUploadEnabled(Context context) {
        // Defaults to true, so reporting stays on until the key is stored as false.
        return prefs(context).getBoolean("upload_enabled", true);
    }

    public static String getCountryCode(Context context) {
        // The country of the app's configured locale, such as "US", or "" when the locale has
        // none. It is not the SIM or network country.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /** The store the app was installed from; "" when unknown. */
    public static String getChannel(Context context) {
        // The package of the installing store. Null, which is returned as "", covers an app
        // installed by other means.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null ? "" : installer;
    }

    /** A random key made on first use, the same for the life of the install. */
    public static String getKey(Context context) {
        String key = prefs(context).getString("install_key", null);
        if (key == null) {
            // A random UUID of 36 characters. Once stored it is never replaced here; clearing app
            // data yields a new key.
            key = UUID.randomUUID().toString();
            prefs(context).edit().putString("install_key", key).apply();
        }
        return key;
    }

    public static String getUserId(Context context) {
        // The current user's id from UserManager, as decimal text.
        return String.valueOf(UserManager.getInstance().getUserInfo(context).id);
    }

    public static String getLastLimitCheckDate(Context context) {
        // Stored as given. When written with DateUtil.format, it is a yyyy-MM-dd day, and the ""
        // default never equals a real day.
        return prefs(context).getString("last_limit_check_date", "");
    }

    public static void setLastLimitCheckDate(Context context, String date) {
        prefs(context).edit().putString("last_limit_check_date", date).apply();
    }

    public static int getLimitState(Context context) {
        // 0 when never set. CacheRecord documents 2 as the limited state.
        return prefs(context).getInt("limit_state", 0);
    }

    public static void setLimitState(Context context, int state) {
        prefs(context).edit().putInt("limit_state", state).apply();
    }

    public static boolean isFirstLaunch(Context context) {
        return prefs(context).getBoolean("first_launch", true);
    }

    public static void setFirstLaunch(Context context, boolean first) {
        prefs(context).edit().putBoolean("first_launch", first).apply();
    }

    public static boolean isShowGuide(Context context) {
        return prefs(context).getBoolean("show_guide", true);
    }

    public static void setShowGuide(Context context, boolean show) {
        prefs(context).edit().putBoolean("show_guide", show).apply();
    }

    /** The day of the last daily-login reward request; "" when none. */
    public static String getLoginDate(Context context) {
        return prefs(context).getString("login_date", "");
    }

    public static void setLoginDate(Context context, String date) {
        prefs(context).edit().putString("login_date", date).apply();
    }

    /** The sticker usage JSON; "new" when nothing is stored yet. */
    public static String getEffectUsage(Context context) {
        // The "new" default tells a fresh install apart from a stored JSON value.
        return prefs(context).getString("effect_usage", "new");
    }

    public static void saveEffectUsage(Context context, String usage) {
        prefs(context).edit().putString("effect_usage", usage).apply();
    }

    public static int getGiftIndex(Context context) {
        // Index of the last gift style picked; 0 when never set.
        return prefs(context).getInt("gift_index", 0);
    }

    public static void saveGiftIndex(Context context, int index) {
        prefs(context).edit().putInt("gift_index", index).apply();
    }
}
