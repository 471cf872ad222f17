package com.torrorex.faceswaper.util;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /** The app's own folder for work files such as recordings. */
    public static File getWorkDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }
}
