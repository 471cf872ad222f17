/*
 * Gives fragment-hosting activities the same full-screen helpers as BaseActivity by calling its
 * package-private statics on this window. enterFullScreen hides only the status bar, so
 * hideSystemBars must also be called to hide navigation.
 */
package com.torrorex.faceswaper.activity;

import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

/**
 * Base of the fragment-hosting screens; {@code currentActivity} is the screen itself.
 */
public class BaseFragmentActivity extends FragmentActivity {

    /**
     * The activity itself, for inner classes that need it.
     */
    protected BaseFragmentActivity currentActivity = this;

    /** Hides the status bar: the window takes the whole screen. */
    public void enterFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Hides the navigation bar too, until the user swipes it in (immersive sticky). */
    public void hideSystemBars() {
        BaseActivity.hideSystemBars(getWindow());
    }

    /** The display's whole height, the navigation bar included. */
    public int getRealScreenHeight() {
        return BaseActivity.getRealScreenHeight(getWindowManager());
    }
}
