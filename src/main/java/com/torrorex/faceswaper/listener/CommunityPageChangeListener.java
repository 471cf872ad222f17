/*
 * Adapts ViewPager's three-method listener to a one-method callback: only selection is passed on,
 * and scroll progress and scroll state are dropped.
 */
package com.torrorex.faceswaper.listener;

import android.support.v4.view.ViewPager;

/** Hands the selected page of a pager to its callback. */
public class CommunityPageChangeListener implements ViewPager.OnPageChangeListener {

    public interface PageChangeCallback {
        void onPageSelected(int position);
    }

    private final PageChangeCallback callback;

    public CommunityPageChangeListener(PageChangeCallback callback) {
        // Not null-checked here, so a null callback fails on the first page selection.
        this.callback = callback;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        callback.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
