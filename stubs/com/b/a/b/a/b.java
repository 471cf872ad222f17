// Stand-in for the obfuscated image loader's failure reason (Universal-Image-Loader's FailReason),
// built from the reason that the served universal-image-loader 1.9.5 reports.
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

public class b extends FailReason {
    public b(FailReason reason) {
        super(reason.getType(), reason.getCause());
    }
}
