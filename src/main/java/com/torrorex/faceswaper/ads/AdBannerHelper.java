/*
 * One static call builds an AdView and starts its request, then leaves the rest to the listener,
 * which swaps the container's content when the ad answers. The helper keeps no state, and no
 * container holds the view until it loads.
 */
package com.torrorex.faceswaper.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Shows an AdMob banner in a container, the fallback where a native ad could not be loaded. The
 * banner replaces what the container holds once it has loaded; a banner that gets no ad leaves the
 * container empty.
 */
public class AdBannerHelper {

    /** width and height are in dp. */
    public static void showBanner(Context context, final ViewGroup container, String adUnitId, int width, int height) {
        final AdView adView = new AdView(context);
        adView.setAdSize(new AdSize(width, height));
        adView.setAdUnitId(adUnitId);
        // The view is added only on success, so the container keeps its old content while the
        // request runs.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                container.removeAllViews();
                container.addView(adView);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                container.removeAllViews();
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }
}
