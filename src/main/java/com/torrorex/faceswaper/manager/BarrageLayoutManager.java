/*
 * A LinearLayoutManager with one switch: while canScroll is false, both direction checks report
 * false and touch scrolling stops.
 */
package com.torrorex.faceswaper.manager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/** The barrage list's layout: a linear list that a finger can be kept from scrolling; scrollToPosition still moves it. */
public class BarrageLayoutManager extends LinearLayoutManager {
    private boolean canScroll = true;

    public BarrageLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean canScrollVertically() {
        // Both the switch and the orientation must allow scrolling, so a vertical list stays
        // unscrollable horizontally either way.
        return canScroll && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return canScroll && super.canScrollHorizontally();
    }
}
