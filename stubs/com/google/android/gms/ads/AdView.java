// Stand-in for the AdMob banner view (for ads.AdBannerHelper). No ad network can be had here, so a
// load reports no fill (AdRequest.ERROR_CODE_NO_FILL) unless a test's own call to the test hook
// setNextAdLoaded fills the next load; the result arrives on the main thread after loadAd returns.
// The banner takes its AdSize in dp and has no content of its own.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private static boolean nextAdLoaded;

    /** Test hook: the next loadAd, of any banner, is filled. */
    public static synchronized void setNextAdLoaded() {
        nextAdLoaded = true;
    }

    private static synchronized boolean takeNextAdLoaded() {
        boolean loaded = nextAdLoaded;
        nextAdLoaded = false;
        return loaded;
    }

    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** The stand-in network has no ad units. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the SDK, which throws when the ad size or ad unit ID is unset, loading here needs
     * neither.
     */
    public void loadAd(AdRequest request) {
        final boolean loaded = takeNextAdLoaded();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (loaded) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (adSize.getWidth() * density), widthMeasureSpec),
                resolveSize((int) (adSize.getHeight() * density), heightMeasureSpec));
    }
}
