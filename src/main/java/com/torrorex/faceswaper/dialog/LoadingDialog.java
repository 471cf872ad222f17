/*
 * Shows a loading spinner with a text line that closes itself after a timeout. show() schedules a
 * delayed MSG_TIMEOUT message on the TimeoutHandler; when it arrives, the dialog dismisses and
 * passes its dialogId to the OnTimeoutListener. dismiss() removes any pending message, so a closed
 * dialog does not fire later. resetTimeout restarts the countdown while the dialog is up.
 */
package com.torrorex.faceswaper.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;

import java.lang.ref.WeakReference;

public class LoadingDialog extends BaseDialog {
    /**
     * Passed back unchanged to the timeout listener, so one listener can tell several dialogs
     * apart.
     */
    private int dialogId;

    public static final int DEFAULT_TIMEOUT = 30000;
    private int timeout;

    private TextView tvProcess;

    public interface OnTimeoutListener {
        void onTimeout(LoadingDialog dialog, int dialogId);
    }

    private final int MSG_TIMEOUT = 100;
    private OnTimeoutListener listener = null;
    private Handler handler;

    RelativeLayout layoutRoot;
    boolean darkBackground;
    private String message;

    protected Context context;

    public LoadingDialog(Context context, int themeResId, int dialogId, int timeout) {
        super(context, themeResId);
        this.timeout = -1;
        this.handler = new TimeoutHandler();
        this.context = context;
        this.timeout = timeout;
        this.dialogId = dialogId;
    }

    public LoadingDialog(Context context, int dialogId, int timeout) {
        this(context, R.style.MyDialog, dialogId, timeout);
    }

    public LoadingDialog(Context context, int dialogId, int timeout, OnTimeoutListener listener) {
        this(context, R.style.MyDialog, dialogId, timeout);
        this.listener = listener;
    }

    /**
     * The message is stored after construction but read only in onCreate, so it still reaches the
     * text view on the first show.
     */
    public LoadingDialog(Context context, String message, int dialogId, int timeout) {
        this(context, dialogId, timeout);
        this.message = message;
    }

    public void setDarkBackground(boolean darkBackground) {
        this.darkBackground = darkBackground;
    }

    public void setOnTimeoutListener(OnTimeoutListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);

        layoutRoot = (RelativeLayout) findViewById(R.id.layout_root);

        tvProcess = (TextView) findViewById(R.id.tv_process);
        // A null or empty message falls back to the txt_loading string resource.
        if (message == null || message.isEmpty())
            tvProcess.setText(R.string.txt_loading);
        else
            tvProcess.setText(message);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // A dimAmount of 0 with FLAG_DIM_BEHIND keeps the dim flag on but makes the dim fully
        // transparent, so the screen behind is not darkened.
        layoutParams.dimAmount = 0.0f;

        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ImageView loadingImage = (ImageView) findViewById(R.id.load_content_iv);
        final AnimationDrawable loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        loadingAnimation.start();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs in onStart, after onCreate has found layoutRoot, so setDarkBackground must be
        // called before show to take effect.
        if (darkBackground) {
            layoutRoot.setBackgroundColor(context.getResources().getColor(R.color.md_black_0));
        }
    }


    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * A positive value cancels the pending timeout and restarts the countdown from this call; for
     * example, 5000 dismisses 5 s later. 0 restarts it at the default length. this.timeout is left
     * as it was.
     */
    public void resetTimeout(int timeout) {
        if (timeout == 0) {
            timeout = DEFAULT_TIMEOUT;
        }
        if (timeout > 0) {
            handler.removeMessages(MSG_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_TIMEOUT, timeout);
        }
    }

    @Override
    public void show() {
        // A timeout of 0 means the default; for example, new LoadingDialog(ctx, 1, 0) waits 30000
        // ms. A negative timeout schedules nothing, and the dialog stays until dismissed. The 0 is
        // replaced in the field itself.
        if (timeout == 0) {
            timeout = DEFAULT_TIMEOUT;
        }
        if (timeout > 0) {
            handler.sendEmptyMessageDelayed(MSG_TIMEOUT, timeout);
        }
        // An exception thrown by the window while showing is printed rather than passed to the
        // caller.
        try {
            super.show();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    private void onTimeout() {
        // The isShowing check ignores a timeout that arrives after the dialog has gone. The
        // listener is told only after dismiss has run.
        if (isShowing()) {
            dismiss();
            if (listener != null)
                listener.onTimeout(this, dialogId);
        }
    }

    @Override
    public void dismiss() {
        // Removing the message first keeps a queued timeout from firing against a dialog that was
        // closed by hand.
        handler.removeMessages(MSG_TIMEOUT);
        try {
            super.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private class TimeoutHandler extends Handler {

        private WeakReference<LoadingDialog> dialogRef = null;

        public TimeoutHandler() {
            dialogRef = new WeakReference<>(LoadingDialog.this);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared reference means the dialog was collected, so the message is dropped.
            if (dialogRef == null || dialogRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case MSG_TIMEOUT:
                    LoadingDialog.this.onTimeout();
                    break;
                default:
                    break;
            }
        }
    }
}
