/*
 * Makes the horizontal ViewPager page vertically in two halves. The page transformer re-places
 * each page, and touch events are mapped across the diagonal before the base class sees them.
 */
package com.torrorex.faceswaper.view.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages vertically: each page is moved from the side to above or below, and a
 * touch is handed to the horizontal pager logic with its x and y swapped.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Cancelling the pager's own sideways offset and shifting by the same fraction of
                // the height puts the page at position 1 one full height below.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private MotionEvent swapXY(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        // x and y are swapped and rescaled to the other axis; on a 1080x1920 view, a touch at y
        // 960 becomes x 540, still half way along.
        event.setLocation(event.getY() / height * width, event.getX() / width * height);
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
        // The event is swapped back after the intercept check, because the same object still goes
        // on to the children.
        swapXY(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(swapXY(event));
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // The base class's horizontal check answers for vertical scrolling, since paging runs on
        // its x logic; a missing or empty adapter scrolls nowhere.
        return getAdapter() != null && getAdapter().getCount() > 0 && super.canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return false;
    }
}
