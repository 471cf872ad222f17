/*
 * Turns off all touch handling of a ViewPager, so only code turns its pages.
 */
package com.torrorex.faceswaper.view.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A ViewPager that a swipe does not move; its page changes only through setCurrentItem. */
public class UnscrollPager extends ViewPager {

    public UnscrollPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never taking a gesture from the children leaves it to the pages' own views.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false also refuses the rest of the event stream, so a drag on empty space does
        // nothing.
        return false;
    }
}
