// Stand-in for the obfuscated image loader (Universal-Image-Loader's ImageLoader under the names the
// app calls): every call hands on to the served universal-image-loader 1.9.5, set up on first use
// with its default configuration. f()..i() are the option presets the screens pick.
package com.b.a.b.e;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class a_2 {

    private static a_2 instance;

    private final ImageLoader loader = ImageLoader.getInstance();

    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2();
        }
        if (!instance.loader.isInited()) {
            instance.loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return instance;
    }

    /** Shows the image at uri in view. */
    public void a(String uri, ImageView view, DisplayImageOptions options) {
        loader.displayImage(uri, view, options);
    }

    /** Loads the image at uri scaled to about size, with the default options. */
    public void a(String uri, com.b.a.b.a.e size, com.b.a.b.g.a_2 listener) {
        loader.loadImage(uri, size, wrap(listener));
    }

    public void a(String uri, com.b.a.b.a.e size, DisplayImageOptions options, com.b.a.b.g.a_2 listener,
                  com.b.a.b.g.b progress) {
        loader.loadImage(uri, size, options, wrap(listener), progress);
    }

    /** Avatars and icons: cached, and a recycled view is cleared before its new image loads. */
    public static DisplayImageOptions f() {
        return cached().resetViewBeforeLoading(true).considerExifParams(true).build();
    }

    /** Gift icons and post covers: cached, decoded in RGB 565 to save memory. */
    public static DisplayImageOptions g() {
        return cached().bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /** A profile's grid of post covers: many large images, so only the disk cache keeps them. */
    public static DisplayImageOptions h() {
        return new DisplayImageOptions.Builder().cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).resetViewBeforeLoading(true).build();
    }

    /** A profile's own head image, decoded to a bitmap for the caller. */
    public static DisplayImageOptions i() {
        return cached().considerExifParams(true).build();
    }

    private static DisplayImageOptions.Builder cached() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
    }

    private static ImageLoadingListener wrap(final com.b.a.b.g.a_2 listener) {
        if (listener == null) {
            return null;
        }
        return new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.a(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                listener.a(imageUri, view, new com.b.a.b.a.b(failReason));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.a(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.b(imageUri, view);
            }
        };
    }
}
