/*
 * Backs a ViewPager with a fixed, caller-built list of fragments: position n shows
 * fragments.get(n), and the page count is the list size.
 */
package com.torrorex.faceswaper.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/** A pager of the given fragments, in their order (the community, review and message screens). */
public class CommunityPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public CommunityPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        // The caller's list is kept as it is, so its order sets the page order.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
