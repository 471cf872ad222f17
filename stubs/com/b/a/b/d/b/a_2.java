// Stand-in for the obfuscated image loader's URI schemes (Universal-Image-Loader's
// ImageDownloader.Scheme): b(path) wraps a path in the scheme, as the served library does.
package com.b.a.b.d.b;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

public enum a_2 {
    FILE(ImageDownloader.Scheme.FILE);

    private final ImageDownloader.Scheme scheme;

    a_2(ImageDownloader.Scheme scheme) {
        this.scheme = scheme;
    }

    public String b(String path) {
        return scheme.wrap(path);
    }
}
