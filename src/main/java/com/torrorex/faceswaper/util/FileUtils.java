/*
 * Returns the app's internal files folder, which is private to the app and removed when the app is
 * uninstalled.
 */
package com.torrorex.faceswaper.util;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /** The app's own folder for work files; the camera library keeps its recordings under it. */
    public static File getWorkDir(Context context) {
        return context.getFilesDir();
    }
}
