package com.torrorex.faceswaper.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the fragment-hosting screens; {@code currentActivity} is the screen itself.
 */
public class BaseFragmentActivity extends FragmentActivity {

    protected BaseFragmentActivity currentActivity = this;
}
