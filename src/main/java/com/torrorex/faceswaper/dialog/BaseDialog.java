/*
 * Dialogs extend this to get a main-thread handler that forwards to an overridable handleMessage,
 * plus the context they were built with. The theme is passed straight to Dialog.
 */
package com.torrorex.faceswaper.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Base of the app's dialogs: the given {@code context}, and a UI-thread {@code handler} whose
 * messages reach {@link #handleMessage(Message)}.
 */
public class BaseDialog extends Dialog {

    /**
     * The constructor argument itself, not the themed wrapper that Dialog.getContext() returns.
     */
    protected Context context;

    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BaseDialog.this.handleMessage(msg);
        }
    };

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    protected void handleMessage(Message msg) {
    }
}
