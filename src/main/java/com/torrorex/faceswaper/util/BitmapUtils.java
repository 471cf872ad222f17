/*
 * Decodes images and video frames from file paths, and writes a bitmap to the cache folder as a
 * JPEG. Failures come back as null or "" instead of exceptions, so callers must test the result.
 */
package com.torrorex.faceswaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

    /** The image at path, or null when it is not an image. */
    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** The first frame of the video at path, or null when it cannot be read. */
    public static Bitmap decodeVideoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Asks for time 0 in microseconds. The retriever returns a frame at or near the start.
            return retriever.getFrameAtTime(0);
        } catch (Exception e) {
            return null;
        } finally {
            // Release runs on success and on failure. An exception it throws is swallowed, so it
            // cannot replace the frame or the null already chosen.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** Writes the bitmap as a JPEG in the cache folder; the file's path, or "" on failure. */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        // The name comes from the current time in milliseconds, following the pattern
        // image_<millis>.jpg.
        File file = new File(context.getCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Quality 90 on the 0 to 100 scale. compress reporting false makes the method
                // return "".
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    return "";
                }
            } finally {
                // The stream is closed on every path, including the early return above.
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // After an exception, the partly written file is removed before "" is returned.
            file.delete();
            return "";
        }
    }
}
