// Stand-in for the obfuscated image loader's loading listener (Universal-Image-Loader's
// ImageLoadingListener): a(uri, view) started, a(uri, view, reason) failed,
// a(uri, view, bitmap) complete, b(uri, view) cancelled.
package com.b.a.b.g;

import android.graphics.Bitmap;
import android.view.View;

public interface a_2 {
    void a(String imageUri, View view);

    void a(String imageUri, View view, com.b.a.b.a.b failReason);

    void a(String imageUri, View view, Bitmap loadedImage);

    void b(String imageUri, View view);
}
