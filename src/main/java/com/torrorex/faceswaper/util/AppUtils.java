/*
 * Tells whether a package is installed by asking the package manager for its info. A null name
 * returns false without a lookup, and NameNotFoundException means not installed.
 */
package com.torrorex.faceswaper.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    public static boolean isAppInstalled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
