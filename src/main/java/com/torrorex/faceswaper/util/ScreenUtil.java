/*
 * Keeps the display metrics in a static field, filled by init or lazily on first use. dp2px rounds
 * half up: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
 */
package com.torrorex.faceswaper.util;

import android.content.Context;
import android.util.DisplayMetrics;

/** Screen size in pixels and dp conversion; init reads the display metrics again. */
public class ScreenUtil {

    private static DisplayMetrics metrics;

    public static void init(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    private static DisplayMetrics metrics(Context context) {
        if (metrics == null) init(context);
        return metrics;
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * metrics(context).density + 0.5f);
    }
}
