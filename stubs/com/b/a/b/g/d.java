// Stand-in for the obfuscated image loader's listener with empty callbacks
// (Universal-Image-Loader's SimpleImageLoadingListener): override only what is needed.
package com.b.a.b.g;

import android.graphics.Bitmap;
import android.view.View;

public class d implements a_2 {
    @Override
    public void a(String imageUri, View view) {
    }

    @Override
    public void a(String imageUri, View view, com.b.a.b.a.b failReason) {
    }

    @Override
    public void a(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void b(String imageUri, View view) {
    }
}
