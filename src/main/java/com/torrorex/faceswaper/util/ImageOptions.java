/*
 * Builds four DisplayImageOptions presets once, when the class loads. The cached builder turns on
 * memory and disk caching, and GRID alone skips the memory cache. RGB_565 in THUMBNAIL and GRID
 * uses 2 bytes a pixel instead of 4. IN_SAMPLE_INT in GRID decodes at an integer-reduced size to
 * fit the view.
 */
package com.torrorex.faceswaper.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/** The image loader's option presets that the screens pick. */
public class ImageOptions {

    /** Avatars and icons: cached, and a recycled view is cleared before its new image loads. */
    public static final DisplayImageOptions AVATAR =
            cached().resetViewBeforeLoading(true).considerExifParams(true).build();

    /** Gift icons and post covers: cached, decoded in RGB 565 to save memory. */
    public static final DisplayImageOptions THUMBNAIL = cached().bitmapConfig(Bitmap.Config.RGB_565).build();

    /** A profile's grid of post covers: many large images, so only the disk cache keeps them. */
    public static final DisplayImageOptions GRID = new DisplayImageOptions.Builder().cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .resetViewBeforeLoading(true).build();

    /** A profile's own head image, decoded to a bitmap for the caller. */
    public static final DisplayImageOptions HEAD_IMAGE = cached().considerExifParams(true).build();

    /**
     * Returns a new builder on each call, so the presets share no builder state.
     */
    private static DisplayImageOptions.Builder cached() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
    }
}
