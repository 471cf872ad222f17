/*
 * Shared plumbing for activities: subclasses post Messages to handler and override handleMessage
 * to act on them on the main thread, and they get immersive full screen and the true display
 * height. The static helpers are package-private so BaseFragmentActivity can reuse them on its own
 * window.
 */
package com.torrorex.faceswaper.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the app's screens: the screen itself as {@code context}, and a UI-thread
 * {@code handler} whose messages reach {@link #handleMessage(Message)}.
 */
public class BaseActivity extends Activity {

    /**
     * Points to the activity itself, so anonymous listeners and runnables in subclasses can pass a
     * Context without naming the outer class.
     */
    protected Activity context = this;

    /**
     * Bound to the main looper rather than the constructing thread's, so messages sent from worker
     * threads are still handled on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BaseActivity.this.handleMessage(msg);
        }
    };

    /**
     * Does nothing by default: messages are dropped unless a subclass overrides this.
     */
    protected void handleMessage(Message msg) {
    }

    /** Full screen with the status and navigation bars hidden until swiped in (immersive sticky). */
    public void enableImmersiveMode() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemBars(getWindow());
    }

    /** Hides the status and navigation bars until the user swipes them in (immersive sticky). */
    static void hideSystemBars(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** The display's whole height, the navigation bar included. */
    public int getRealScreenHeight() {
        return getRealScreenHeight(getWindowManager());
    }

    static int getRealScreenHeight(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics counts the navigation bar, unlike getMetrics, which reports only the area
        // the app may draw in.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }
}
