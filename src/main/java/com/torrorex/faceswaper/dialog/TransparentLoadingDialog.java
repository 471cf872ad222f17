/*
 * Shows a spinner on a transparent layout, with the same timeout mechanism as LoadingDialog.
 * show() posts a delayed MSG_TIMEOUT to TransparentTimeoutHandler, the handler calls onTimeout,
 * and dismiss() removes any pending message. The animation starts in onCreate, so it runs from the
 * first show.
 */
package com.torrorex.faceswaper.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.arcsoft.faceswap.app.R;

import java.lang.ref.WeakReference;

/**
 * 带透明框的加载等待框
 */
public class TransparentLoadingDialog extends BaseDialog {
    public static final int DEFAULT_TIMEOUT = 30000;

    public interface OnTransparentTimeoutListener {
        void onTimeout(TransparentLoadingDialog dialog, int dialogId);
    }

    private int dialogId;
    private int timeout;
    private final int MSG_TIMEOUT = 100;

    private OnTransparentTimeoutListener listener = null;
    private Handler handler;

    RelativeLayout layoutRoot;

    protected Context context;

    public TransparentLoadingDialog(Context context) {
        super(context, R.style.MyDialog);
        // -1 is the no-timeout value: show() schedules nothing for a negative timeout, so the
        // dialog stays until dismissed.
        this.timeout = -1;
        this.handler = new TransparentTimeoutHandler();
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading_tran);

        ImageView loadingImage = (ImageView) findViewById(R.id.load_content_iv);
        // The image's drawable must be an AnimationDrawable, or the cast throws. start() is needed
        // because an AnimationDrawable does not play until started.
        final AnimationDrawable loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        loadingAnimation.start();
    }

    @Override
    public void show() {
        // 0 maps to DEFAULT_TIMEOUT (30000 ms), and any positive value is a delay in milliseconds.
        if (timeout == 0) {
            timeout = DEFAULT_TIMEOUT;
        }
        if (timeout > 0) {
            handler.sendEmptyMessageDelayed(MSG_TIMEOUT, timeout);
        }
        try {
            super.show();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }


    private void onTimeout() {
        // Dismissing first and then notifying means the listener sees a closed dialog. A timeout
        // that arrives after a manual dismiss is ignored by the isShowing check.
        if (isShowing()) {
            dismiss();
            if (listener != null)
                listener.onTimeout(this, dialogId);
        }
    }

    @Override
    public void dismiss() {
        handler.removeMessages(MSG_TIMEOUT);
        try {
            super.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private class TransparentTimeoutHandler extends Handler {

        private WeakReference<TransparentLoadingDialog> dialogRef = null;

        public TransparentTimeoutHandler() {
            dialogRef = new WeakReference<TransparentLoadingDialog>(TransparentLoadingDialog.this);
        }

        @Override
        public void handleMessage(Message msg) {
            if (dialogRef == null || dialogRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case MSG_TIMEOUT:
                    TransparentLoadingDialog.this.onTimeout();
                    break;
                default:
                    break;
            }
        }
    }
}
