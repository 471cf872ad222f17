/*
 * Requests native ads from the Facebook Audience Network SDK and fills a layout from a loaded ad.
 * loadNativeAd builds a NativeAd, passes the SDK's load, error, click and impression callbacks on
 * to an optional NativeAdListener, and starts the load. The caller then gives the loaded ad to
 * inflateAdView or bindAdViews, which fill whichever known child views the layout has and register
 * the whole view for clicks. No state is kept between calls.
 */
package com.torrorex.faceswaper.ads;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.util.EnumSet;

public class NativeAdHelper {

    /**
     * Placement ids a caller can pass to loadNativeAd; GiftAdDialog falls back to
     * DEFAULT_PLACEMENT_ID when it is given an empty id.
     */
    public static final String TERTIARY_PLACEMENT_ID = "YOUR_PLACEMENT_ID_3";
    public static final String SECONDARY_PLACEMENT_ID = "YOUR_PLACEMENT_ID_2";
    public static final String DEFAULT_PLACEMENT_ID = "YOUR_PLACEMENT_ID_1";

    /**
     * Gate checked before every request; it returns true for any context and placement, so
     * loadNativeAd as written always starts a load.
     */
    public static boolean isAdEnabled(Context context, String placementId) {
        return true;
    }

    /**
     * Returns true once a load has started, not when an ad has arrived; the outcome comes later
     * through the listener, which may be null. Each call builds a fresh NativeAd, so every request
     * has its own ad object.
     */
    public static boolean loadNativeAd(final Context context, String placementId, final NativeAdListener listener) {
        if (!isAdEnabled(context, placementId)) {
            return false;
        }
        AdSettings.setIsChildDirected(false);
        final NativeAd nativeAd = new NativeAd(context, placementId);
        // Each callback hands the listener the NativeAd captured here rather than the SDK's Ad
        // argument, so receivers can read its placement id and fields directly.
        nativeAd.setAdListener(new AbstractAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                super.onError(ad, error);
                Log.d("facebook_ad","ad:onError:" + error.getErrorCode());
                Log.d("facebook_ad","ad:onError:" + error.getErrorMessage());
                        // Native广告载入失败
                        if (listener != null) {
                    listener.onAdError(nativeAd);
                        }
                    }

            @Override
            public void onAdLoaded(Ad ad) {
                super.onAdLoaded(ad);
                // Native广告加载完成
                Log.d("facebook_ad","ad:onAdLoaded" + ad.hashCode());
                if (listener != null) {
                    listener.onAdLoaded(nativeAd);
                }
                }

            @Override
            public void onAdClicked(Ad ad) {
                super.onAdClicked(ad);
                Log.d("facebook_ad","ad:onAdClicked");
                // Native广告已点击
                if (listener != null) {
                    listener.onAdClicked(nativeAd);
                }
                }

            @Override
            public void onLoggingImpression(Ad ad) {
                super.onLoggingImpression(ad);
                Log.d("facebook_ad","ad:onLoggingImpression");
                // Native 广告的Impression已记录
                if (listener != null) {
                    listener.onLoggingImpression(nativeAd);
                }
                }
            });
        // 请求下载Icon和image
        Log.d("facebook_ad","ad:start:");
        // The ICON and IMAGE cache flags ask the SDK to prefetch the icon and cover image as part
        // of the load, so they are ready when onAdLoaded fires.
        nativeAd.loadAd(EnumSet.of(NativeAd.MediaCacheFlag.ICON, NativeAd.MediaCacheFlag.IMAGE));

        return true;
    }

    /**
     * Inflates with a null parent, so the layout root's LayoutParams are dropped and the caller
     * must supply params when adding the view, as GiftAdDialog does with MATCH_PARENT.
     */
    public static View inflateAdView(Context context, NativeAd nativeAd, int layoutId) {
        View adView = LayoutInflater.from(context).inflate(layoutId, null);

        bindAdViews(context, nativeAd, adView);

        return adView;
            }

    /**
     * Every child id is optional: a layout without one of them skips that field, so one method
     * serves several ad layouts. The ad should already be loaded, since its texts and image URLs
     * are read here.
     */
    public static void bindAdViews(Context context, NativeAd nativeAd, View adView) {
        TextView adTitle = (TextView) adView.findViewById(R.id.ad_title);
        if (adTitle != null) {
            adTitle.setText(nativeAd.getAdTitle());
            }

        ImageView adIcon = (ImageView) adView.findViewById(R.id.ad_icon);
        if (adIcon != null) {
            NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), adIcon);
        }

        ImageView adCoverImg = (ImageView) adView.findViewById(R.id.ad_cover_img);
        if (adCoverImg != null) {
            NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), adCoverImg);
    }

        TextView adSubTitle = (TextView) adView.findViewById(R.id.ad_sub_title);
        if (adSubTitle != null) {
            adSubTitle.setText(nativeAd.getAdSubtitle());
        }

        TextView adCallToAction = (TextView) adView.findViewById(R.id.ad_call_to_action);
        if (adCallToAction != null) {
            adCallToAction.setText(nativeAd.getAdCallToAction());
        }

        MediaView adCoverMedia = (MediaView) adView.findViewById(R.id.ad_media);
        if (adCoverMedia != null) {
            adCoverMedia.setNativeAd(nativeAd);
        }

        ViewGroup adChoiceContainer = (ViewGroup) adView.findViewById(R.id.ad_choice_container);
        if (adChoiceContainer != null) {
            adChoiceContainer.addView(new AdChoicesView(context, nativeAd, true));
        }

        // Register the whole ad view to listen for clicks.
        nativeAd.registerViewForInteraction(adView);
    }

    /**
     * A concrete class with empty bodies, so callers override only the callbacks they need.
     */
    public static class NativeAdListener {
        public void onAdError(NativeAd ad) {
        }

        public void onAdLoaded(NativeAd ad) {
        }

        public void onAdClicked(NativeAd ad) {
        }

        public void onLoggingImpression(NativeAd ad) {
        }
    }
}
