/*
 * One call, startAnim, drives the whole effect. It shows the view with the gift and runs a
 * combined scale and fade, and an end listener then hides the view and drops the drawable. Calling
 * it again mid-way clears the running animation and restarts with the new gift.
 */
package com.torrorex.faceswaper.gift;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.torrorex.faceswaper.util.AnimationEndListener;

/**
 * A full-size overlay that plays a gift: the gift's art grows from the centre and fades out,
 * then the overlay is empty again. It takes no touches.
 */
public class GiftAnimView extends ImageView {
    private static final long DURATION = 1500;

    public GiftAnimView(Context context) {
        this(context, null);
    }

    public GiftAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // CENTER draws the art unscaled in the middle, so the animation alone sets its size.
        setScaleType(ScaleType.CENTER);
        setVisibility(View.GONE);
    }

    public void startAnim(Drawable gift) {
        clearAnimation();
        setImageDrawable(gift);
        setVisibility(View.VISIBLE);
        AnimationSet set = new AnimationSet(true);
        // Grows to 6 times its size around the view's centre (pivots at half width and half
        // height) over the full 1500 ms.
        ScaleAnimation grow = new ScaleAnimation(1f, 6f, 1f, 6f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        grow.setDuration(DURATION);
        set.addAnimation(grow);
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        // The fade runs only in the second half, from 750 ms to 1500 ms, so the gift is fully
        // opaque while it starts growing.
        fade.setStartOffset(DURATION / 2);
        fade.setDuration(DURATION / 2);
        set.addAnimation(fade);
        set.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
                setImageDrawable(null);
            }
        });
        startAnimation(set);
    }
}
