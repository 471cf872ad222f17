/*
 * Same pattern as BaseActivity's handler: messages sent from any thread arrive on the main thread
 * and go to handleMessage, which ignores them unless overridden.
 */
package com.torrorex.faceswaper.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments: a UI-thread {@code handler} whose messages reach
 * {@link #handleMessage(Message)}.
 */
public class BaseFragment extends Fragment {

    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BaseFragment.this.handleMessage(msg);
        }
    };

    protected void handleMessage(Message msg) {
    }
}
