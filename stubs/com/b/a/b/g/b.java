// Stand-in for the obfuscated image loader's progress listener: the served
// universal-image-loader 1.9.5 ImageLoadingProgressListener under the obfuscated name.
package com.b.a.b.g;

import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

public interface b extends ImageLoadingProgressListener {
}
