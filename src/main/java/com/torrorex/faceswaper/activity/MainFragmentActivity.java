/*
 * Hosts two pages in a ViewPager: community at position 0 and camera at position 1. The
 * FIRST_FRAGMENT intent extra, or saved state, picks the starting page. The fragments switch pages
 * through a shared MainCallback by passing a tag. The pager adapter records each fragment's tag
 * when it is instantiated. Those tags are saved with the instance state, so after recreation the
 * same fragments are found in the FragmentManager instead of new ones being made. It also shows a
 * help overlay once on first launch, pads the layout for immersive full screen and needs two back
 * presses within two seconds to exit.
 */
package com.torrorex.faceswaper.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.fragment.MainCallback;
import com.torrorex.faceswaper.fragment.MainCameraFragment;
import com.torrorex.faceswaper.fragment.MainCommunityFragment;
import com.torrorex.faceswaper.util.NetworkUtils;
import com.torrorex.faceswaper.util.ScreenUtil;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.video.camera.util.CameraUtils;

import java.util.ArrayList;

/**
 * App主页面，包含2个Fragment
 */
public class MainFragmentActivity extends BaseFragmentActivity {
    static final String TAG = "MainFragmentActivity";

    private ViewPager viewPager;
    private View mainLayout;
    private ArrayList<Fragment> fragments;
    private MainCommunityFragment communityFragment;
    private MainCameraFragment cameraFragment;
    private MainPagerAdapter pagerAdapter;
    private View helpView;

    /** 0 - camera page first, otherwise community page first */
    private int firstFragment = 0;

    /**
     * Maps a fragment tag string to its page. The count checks stop it from selecting a page the
     * adapter does not have. Unknown tags are ignored.
     */
    MainCallback fragmentListener = new MainCallback() {
        @Override
        public void showFragment(String tag) {
            if ("MainCameraFragment".equals(tag)) {
                if (viewPager != null && pagerAdapter.getCount() > 1) {
                    viewPager.setCurrentItem(1);
                }
            } else if ("MainCommunityFragment".equals(tag)) {
                if (viewPager != null && pagerAdapter.getCount() > 0) {
                    viewPager.setCurrentItem(0);
                }
            }
        }

        @Override
        public void onPositionSelected(int position) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent extra is used when an intent exists. Saved state is read here only when there
        // is none, and onRestoreInstanceState applies it again later.
        if (getIntent() != null) {
            firstFragment = getIntent().getIntExtra("FIRST_FRAGMENT", 0);
        } else if (null != savedInstanceState) {
            firstFragment = savedInstanceState.getInt("firstfragment", 0);
        }
        initView(savedInstanceState);
    }

    private void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main_fragment);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        mainLayout = findViewById(R.id.layout_main);
        initFragments(savedInstanceState);
        // The flag is cleared before the help is shown, so the overlay appears on one launch only.
        if (NetworkUtils.isFirstLaunch(currentActivity)) {
            NetworkUtils.setFirstLaunch(currentActivity, false);
            showHelp();
        }
        int screenHeight = ScreenUtil.getScreenHeight(currentActivity);
        int realHeight = screenHeight;
        // Full screen is entered before the real height is read. Example: a screen height of 1920
        // and a real height of 2040 give the main layout a bottom margin of 120.
        if (CameraUtils.isImmersiveSupported()) {
            currentActivity.enterFullScreen();
            realHeight = currentActivity.getRealScreenHeight();
        }
        if (screenHeight != realHeight) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, realHeight - screenHeight);
            mainLayout.requestLayout();
        }
    }

    String cameraFragmentTag = "";
    String communityFragmentTag = "";

    private void initFragments(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragments are looked up by their saved tags, not created anew. The
        // listeners are set on both paths, so fragments found by tag also report to this activity.
        if (null != savedInstanceState) {
            cameraFragmentTag = savedInstanceState.getString(MainCameraFragment.class.getName());
            communityFragmentTag = savedInstanceState.getString(MainCommunityFragment.class.getName());
            communityFragment = (MainCommunityFragment) fragmentManager.findFragmentByTag(communityFragmentTag);
            cameraFragment = (MainCameraFragment) fragmentManager.findFragmentByTag(cameraFragmentTag);
        } else {
            if (communityFragment == null)
                communityFragment = new MainCommunityFragment();
            if (cameraFragment == null)
                cameraFragment = new MainCameraFragment();
        }
        communityFragment.setCommunityListener(fragmentListener);
        cameraFragment.setCallback(fragmentListener);
        fragments = new ArrayList<>();
        fragments.add(communityFragment);
        fragments.add(cameraFragment);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new PageChangeLogger());
        // A value of 0 opens the camera page at 1. Any other value opens the community page at 0.
        // onRestoreInstanceState repeats the same rule.
        if (firstFragment == 0) {
            viewPager.setCurrentItem(1);
        } else viewPager.setCurrentItem(0);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        cameraFragmentTag = savedInstanceState.getString(MainCameraFragment.class.getName());
        communityFragmentTag = savedInstanceState.getString(MainCommunityFragment.class.getName());
        firstFragment = savedInstanceState.getInt("firstfragment", 0);
        if (firstFragment == 0) {
            viewPager.setCurrentItem(1);
        } else viewPager.setCurrentItem(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Tags are stored under each fragment's class name. initFragments and
        // onRestoreInstanceState read them back under the same keys.
        outState.putString(MainCameraFragment.class.getName(), cameraFragmentTag);
        outState.putString(MainCommunityFragment.class.getName(), communityFragmentTag);
        outState.putInt("firstfragment", firstFragment);
        super.onSaveInstanceState(outState);
    }


    private long lastBackPressTime = 0L;

    @Override
    public void onBackPressed() {
        boolean showTip = true;
        long currentTime;
        // Example: a first press at 0 ms shows the tip. A second press at 1500 ms finishes the
        // activity. A press at 2500 ms instead shows the tip again and restarts the two-second
        // window from 2500.
        if (lastBackPressTime <= 0) {
            lastBackPressTime = System.currentTimeMillis();
            showTip = true;
        } else {
            currentTime = System.currentTimeMillis();
            if (currentTime - lastBackPressTime < 2000) {
                showTip = false;
            } else {
                lastBackPressTime = currentTime;
                showTip = true;
            }
        }
        if (showTip) {
            ToastUtils.show(currentActivity, R.string.pressagaintoexit);
        } else {
            currentActivity.finish();
        }

    }

    class PageChangeLogger implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected:" + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds "android:switcher:<container id>:<item id>", the tag FragmentPagerAdapter gives
         * the fragments it adds. That is why initFragments can find them by it.
         */
        private String makeFragmentTag(int viewId, long id) {
            return "android:switcher:" + viewId + ":" + id;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The tag is recorded after super has added or found the fragment. Position 0 is
            // always the community page and any other position the camera page.
            Object obj = super.instantiateItem(container, position);
            long id = getItemId(position);
            if (position == 0) {
                communityFragmentTag = makeFragmentTag(container.getId(), id);
            } else {
                cameraFragmentTag = makeFragmentTag(container.getId(), id);
            }
            return obj;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns null for a position outside the list, or when the list is not built yet.
            return fragments != null && fragments.size() > position ? fragments.get(position) : null;
        }

        @Override
        public int getCount() {
            return null == fragments ? 0 : fragments.size();
        }
    }

    /**
     * The overlay is shown once from initView. Tapping it hides it with INVISIBLE.
     */
    private void showHelp() {
        helpView = findViewById(R.id.layout_main_help);
        helpView.setVisibility(View.VISIBLE);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpView.setVisibility(View.INVISIBLE);
            }
        });
    }
}
