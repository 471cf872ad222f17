package com.torrorex.faceswaper.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Base of the app's screens: the screen itself as {@code context}, and a UI-thread
 * {@code handler} whose messages reach {@link #handleMessage(Message)}.
 */
public class BaseActivity extends Activity {

    protected Activity context = this;

    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BaseActivity.this.handleMessage(msg);
        }
    };

    protected void handleMessage(Message msg) {
    }
}
