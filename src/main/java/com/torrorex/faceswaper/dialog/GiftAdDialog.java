/*
 * Gift dialog that plays a gift particle animation and shows a Facebook native ad below it. On
 * each onStart, showGift stops old particles, picks a style different from the last one, emits
 * particles into animLayout and posts an ad load. When the ad arrives, adListener inflates it into
 * adContainer and sends a log request, and clicks are logged the same way. onStop stops the
 * particles.
 */
package com.torrorex.faceswaper.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.ads.NativeAdHelper;
import com.torrorex.faceswaper.net.adlog.AdLogRequest;
import com.torrorex.faceswaper.util.NetworkUtils;
import com.torrorex.faceswaper.util.PageTracker;
import com.torrorex.faceswaper.util.ScreenUtil;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.facebook.ads.NativeAd;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.ScaleModifier;

/**
 * 礼物掉落的广告弹窗
 */
public class GiftAdDialog extends BaseDialog {
    Context context;
    String adPlacementId;
    RelativeLayout animLayout;
    LinearLayout adContainer;
    ImageView closeButton;

    /**
     * Kept so stopParticles can halt them; secondParticleSystem is set only by the side style,
     * which emits from two points.
     */
    ParticleSystem particleSystem;
    ParticleSystem secondParticleSystem;
    Drawable giftDrawable;

    NativeAdHelper.NativeAdListener adListener = new NativeAdHelper.NativeAdListener() {
        @Override
        public void onAdLoaded(NativeAd ad) {
            super.onAdLoaded(ad);
            if (null == context || null == adContainer || null == ad) return;
            final View adView = NativeAdHelper.inflateAdView(context, ad, R.layout.view_facebook_ad_gift);
            // Clears any earlier ad so a reload on a later onStart replaces it rather than adding
            // a second. The new view is attached 100 ms later through the handler, with
            // MATCH_PARENT params because inflateAdView gives it none.
            adContainer.removeAllViews();
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adContainer.addView(adView, params);
                }
            }, 100);
            HttpRequestQueue httpRequestQueue = new HttpRequestQueue();
            AdLogRequest request = new AdLogRequest(context, ad.getPlacementId(), 2, 1);
            httpRequestQueue.addRequest(request);
        }

        @Override
        public void onAdClicked(NativeAd ad) {
            super.onAdClicked(ad);
            HttpRequestQueue httpRequestQueue = new HttpRequestQueue();
            AdLogRequest request = new AdLogRequest(context, ad.getPlacementId(), 1, 1);
            httpRequestQueue.addRequest(request);
        }
    };

    /**
     * An empty or null placement id falls back to NativeAdHelper.DEFAULT_PLACEMENT_ID.
     */
    public GiftAdDialog(Context context, String adPlacementId) {
        super(context, R.style.GiftAdDialog);
        this.context = context;
        this.adPlacementId = adPlacementId;

        if (TextUtils.isEmpty(this.adPlacementId)) {
            this.adPlacementId = NativeAdHelper.DEFAULT_PLACEMENT_ID;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so each re-show plays a new gift style and requests a new ad; any
        // exception is printed and the dialog still shows.
        try {
            showGift();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showGift() {
        PageTracker.onEvent(context, "SHOW_GIFT");

        // Halts the systems from an earlier showing before the fields are replaced, so they stop
        // running.
        stopParticles();

        int maxOffset = 3;
        // Step to a different gift style than the one shown last time
        int style = (int) (Math.random() * maxOffset) + 1;
        // An offset of 1 to 3 is added to the saved index and wrapped mod 4, so for a saved index
        // in 0..3 the result always differs; e.g. saved 2 with offset 3 gives 5 % 4 = 1. The new
        // index is saved at once for the next showing.
        style = NetworkUtils.getGiftIndex(context) + style;
        style = style % (maxOffset + 1);
        NetworkUtils.saveGiftIndex(context, style);
        if (style == 0) {
            giftDrawable = context.getResources().getDrawable(R.drawable.gift_res_pop0);
            emitCenterParticles();
        } else if (style == 1) {
            giftDrawable = context.getResources().getDrawable(R.drawable.gift_res_pop1);
            emitCenterParticles();
        } else if (style == 2) {
            giftDrawable = context.getResources().getDrawable(R.drawable.gift_res_pop2);
            emitSideParticles();
        } else if (style == 3) {
            giftDrawable = context.getResources().getDrawable(R.drawable.gift_res_pop6);
            emitRightParticles();
        }

        // The ad load is posted to the handler rather than run inline, and any Exception or Error
        // from the ad SDK is caught so the animation still plays.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    NativeAdHelper.loadNativeAd(context, adPlacementId, adListener);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    protected void onStop() {
        super.onStop();
        stopParticles();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void initViews() {
        setContentView(R.layout.dialog_utils_gift_ad);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        animLayout = (RelativeLayout) findViewById(R.id.layout_anim);
        adContainer = (LinearLayout) findViewById(R.id.ad_container);

        findViewById(R.id.layout_anim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GiftAdDialog.this.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GiftAdDialog.this.dismiss();
            }
        });
    }

    /**
     * The emitter sits at the horizontal centre, 80 dp below the bottom edge, and emits 6
     * particles per second, up to 40 alive for 5 s each. The 245 to 295 degree range points them
     * upward, and they grow from 0.6 to 1.8 scale between 1 s and 4 s.
     */
    private void emitCenterParticles() {
        try {
            particleSystem = new ParticleSystem(animLayout, 40, giftDrawable, 5000)
                    .setAcceleration(0.00003f, 270)
                    .setAccelerationModuleAndAndAngleRange(0.00003f, 0.00004f, 245, 295)
                    .addModifier(new ScaleModifier(0.6f, 1.8f, 1000, 4000))
                    .setFadeOut(1600);
            int x = ScreenUtil.getScreenWidth(context) / 2;
            int y = ScreenUtil.getScreenHeight(context) + ScreenUtil.dp2px(context, 80);
            particleSystem.emit(x, y, 6);
        } catch (Error | Exception e) {
        }
    }

    /**
     * Two emitters sit at a quarter and three quarters of the screen width, 80 dp above the top.
     * Each emits 3 particles per second, up to 20 alive, spinning at up to 100 degrees per second.
     * The 55 to 105 and 75 to 125 degree ranges send them downward with a slight sideways drift.
     */
    private void emitSideParticles() {
        try {
            particleSystem = new ParticleSystem(animLayout, 20, giftDrawable, 5000)
                    .setAcceleration(0.00003f, 0)
                    .setRotationSpeedRange(-100, 100)
                    .setAccelerationModuleAndAndAngleRange(0.00003f, 0.00004f, 55, 105)
                    .addModifier(new ScaleModifier(0.8f, 1.6f, 1000, 4000))
                    .setFadeOut(2000);
            int x1 = ScreenUtil.getScreenWidth(context) / 4;
            int y1 = -ScreenUtil.dp2px(context, 80);
            particleSystem.emit(x1, y1, 3);

            secondParticleSystem = new ParticleSystem(animLayout, 20, giftDrawable, 5000)
                    .setAcceleration(0.00003f, 0)
                    .setRotationSpeedRange(-100, 100)
                    .setAccelerationModuleAndAndAngleRange(0.00003f, 0.00004f, 75, 125)
                    .addModifier(new ScaleModifier(0.8f, 1.6f, 1000, 4000))
                    .setFadeOut(2000);
            int x2 = ScreenUtil.getScreenWidth(context) / 4 * 3;
            int y2 = -ScreenUtil.dp2px(context, 80);
            secondParticleSystem.emit(x2, y2, 3);
        } catch (Error | Exception e) {
        }
    }

    /**
     * The emitter sits 80 dp beyond both the right and bottom edges; the 195 to 255 degree range
     * sends particles up and to the left, with a longer 3.6 s fade.
     */
    private void emitRightParticles() {
        try {
            particleSystem = new ParticleSystem(animLayout, 40, giftDrawable, 5000)
                    .setAcceleration(0.00003f, 270)
                    .setAccelerationModuleAndAndAngleRange(0.00003f, 0.00004f, 195, 255)
                    .addModifier(new ScaleModifier(0.6f, 1.8f, 1000, 4000))
                    .setFadeOut(3600);
            int x = ScreenUtil.getScreenWidth(context) + ScreenUtil.dp2px(context, 80);
            int y = ScreenUtil.getScreenHeight(context) + ScreenUtil.dp2px(context, 80);
            particleSystem.emit(x, y, 6);
        } catch (Error | Exception e) {
        }
    }

    /**
     * Null-checks both fields, so it also works before anything has been emitted; stopEmitting
     * ends new particles and cancel removes those already shown, and failures are swallowed.
     */
    private void stopParticles() {
        try {
            if (particleSystem != null) {
                particleSystem.stopEmitting();
                particleSystem.cancel();
            }
            if (secondParticleSystem != null) {
                secondParticleSystem.stopEmitting();
                secondParticleSystem.cancel();
            }
        } catch (Error | Exception e) {
        }
    }
}
