/*
 * Reads the base URL from preferences on every call, so a changed setting applies to the next
 * request built. Request classes append paths such as "app/register.php" directly, so a stored
 * value must end in "/".
 */
package com.torrorex.faceswaper.util;

import android.content.Context;

/**
 * Where the app's server is. The base URL (ending in "/") that request URLs are built on is a
 * setting in the "server_config" preferences; its default is this machine's loopback address.
 * Tests and the start command point it at the server replacement.
 */
public class ServerConfig {
    public static final String PREFS = "server_config";
    public static final String KEY_BASE_URL = "base_url";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    public static String getBaseUrl(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE_URL, DEFAULT_BASE_URL);
    }
}
