/*
 * Thin wrappers over Toast.makeText that need a thread with a Looper, normally the main thread. A
 * resource id that does not exist makes makeText throw.
 */
package com.torrorex.faceswaper.util;

import android.content.Context;
import android.widget.Toast;

/** Short and long toasts from a string resource or a text. */
public class ToastUtils {

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
