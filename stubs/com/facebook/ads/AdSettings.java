// Stand-in for Facebook Audience Network's global ad settings: the stand-in network serves no ads,
// so there is nothing to target.
package com.facebook.ads;

public final class AdSettings {
    private AdSettings() {
    }

    public static void setIsChildDirected(boolean childDirected) {
    }
}
