// Stand-in for the Facebook SDK's entry point: no Facebook service can be had here, so there is
// nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
