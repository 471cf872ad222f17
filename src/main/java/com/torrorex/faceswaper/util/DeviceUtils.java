/*
 * Reads the Android id from Settings.Secure. The "" fallback lets callers send it as a parameter
 * without a null check.
 */
package com.torrorex.faceswaper.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {

    /** The device's id (Android id); "" when the system gives none. */
    public static String getUid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
