/*
 * setAspectRatio stores the ratio and screen size and asks for a new layout. onMeasure then
 * replaces whatever the parent offered with an exact size computed from them.
 */
package com.torrorex.video.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout shown at a given width/height ratio, just large enough to cover the screen; what
 * passes the screen's edges is cut off by the parent.
 */
public class AspectFrameLayout extends FrameLayout {
    /**
     * 0 until set, which leaves measuring to the parent's specs.
     */
    private double ratio;
    private int screenWidth;
    private int screenHeight;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double ratio, int screenWidth, int screenHeight) {
        if (ratio <= 0) {
            throw new IllegalArgumentException("ratio " + ratio);
        }
        this.ratio = ratio;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratio > 0) {
            int width = screenWidth;
            int height = (int) Math.round(width / ratio);
            // Width fits first; if the height then falls short, the height fits and the width
            // grows. A 1080x1920 screen at ratio 0.75 gives 1080x1440, which is too short, so
            // 1440x1920, with 360 px past the sides.
            if (height < screenHeight) {
                height = screenHeight;
                width = (int) Math.round(height * ratio);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
