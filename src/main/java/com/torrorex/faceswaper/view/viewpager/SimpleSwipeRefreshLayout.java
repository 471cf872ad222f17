/*
 * Makes the pull-to-refresh gesture follow a view group chosen at run time instead of the layout's
 * own child.
 */
package com.torrorex.faceswaper.view.viewpager;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.ViewGroup;

/** A SwipeRefreshLayout whose pull starts only when the given view group cannot scroll up any more. */
public class SimpleSwipeRefreshLayout extends SwipeRefreshLayout {
    private ViewGroup viewGroup;

    public SimpleSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewGroup(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
    }

    @Override
    public boolean canChildScrollUp() {
        // Direction -1 asks whether the content can still move toward its top; until setViewGroup
        // is called, the standard child check is used.
        return viewGroup != null ? viewGroup.canScrollVertically(-1) : super.canChildScrollUp();
    }
}
