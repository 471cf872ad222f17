// Stand-in for Facebook Audience Network's native ad. No ad network can be had here, so a load
// reports "no fill" (AdError.NO_FILL), unless a test's own call to the test hook setNextAdLoaded
// fills the next load. The result arrives on the main thread after loadAd returns. Stand-in ads
// have texts only, no icon, cover or media.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.EnumSet;

public class NativeAd implements Ad {

    public enum MediaCacheFlag {
        ICON, IMAGE
    }

    /** An ad image; the stand-in ads have none. */
    public static final class Image {
        private Image() {
        }
    }

    private static String[] nextAd;

    /** Test hook: the next loadAd, of any placement, is filled with an ad of these texts. */
    public static synchronized void setNextAdLoaded(String title, String subtitle, String callToAction) {
        nextAd = new String[]{title, subtitle, callToAction};
    }

    private static synchronized String[] takeNextAd() {
        String[] ad = nextAd;
        nextAd = null;
        return ad;
    }

    private final String placementId;
    private AbstractAdListener listener;
    private String title;
    private String subtitle;
    private String callToAction;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AbstractAdListener listener) {
        this.listener = listener;
    }

    /**
     * cacheFlags are ignored here, whereas the SDK uses them to pre-download the icon and image.
     */
    public void loadAd(EnumSet<MediaCacheFlag> cacheFlags) {
        final String[] ad = takeNextAd();
        if (ad != null) {
            title = ad[0];
            subtitle = ad[1];
            callToAction = ad[2];
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (ad == null) {
                    listener.onError(NativeAd.this, AdError.NO_FILL);
                } else {
                    listener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getAdTitle() {
        return title;
    }

    public String getAdSubtitle() {
        return subtitle;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    /** Stand-in ads have no images, so the view is left as it is. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    /** The impression is counted when the ad is bound; a tap on the view is a click on the ad. */
    public void registerViewForInteraction(View view) {
        // The SDK logs the impression once the view is seen on screen; this stub logs it at bind
        // time, even if the view is never shown.
        if (listener != null) {
            listener.onLoggingImpression(this);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(NativeAd.this);
                }
            }
        });
    }
}
