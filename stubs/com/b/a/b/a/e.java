// Stand-in for the obfuscated image loader's target size (Universal-Image-Loader's ImageSize),
// handed on as is to the served universal-image-loader 1.9.5.
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageSize;

public class e extends ImageSize {
    public e(int width, int height) {
        super(width, height);
    }
}
