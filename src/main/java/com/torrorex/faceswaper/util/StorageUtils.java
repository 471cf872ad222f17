/*
 * Gives the root of shared external storage, and copies a file through streams in 8 KB chunks.
 * Errors are printed and swallowed, so a caller learns of a failure only by checking whether the
 * target exists.
 */
package com.torrorex.faceswaper.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageUtils {

    /** The shared storage root, under which the app keeps its caches. */
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Copies source to target; on failure no partial target is left. */
    public static void copyFile(File source, File target) {
        try {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at end of stream. With a non-empty buffer it never returns
                    // 0, so "> 0" stops only at the end.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // The nested finally blocks close the output and then the input, even when a
                    // read or write throws.
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            target.delete();
        }
    }
}
