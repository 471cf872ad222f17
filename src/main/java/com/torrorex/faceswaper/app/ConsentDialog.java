/*
 * Flow: create the dialog, set a listener, then show it. Each of the layout's two buttons
 * dismisses the dialog first and then calls the listener, so the listener runs with the dialog
 * already closed. With no listener set, either button still closes it.
 */
package com.torrorex.faceswaper.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.dialog.BaseDialog;

/**
 * The first-run consent dialog: the terms of use, with Decline and Accept. It can't be dismissed
 * without a choice, and each choice closes it and tells the listener.
 */
public class ConsentDialog extends BaseDialog {

    public interface OnChoiceListener {
        void onDecline();

        void onAccept();
    }

    /**
     * Null until setListener is called; the click handlers check for it.
     */
    private OnChoiceListener listener;

    public ConsentDialog(Context context) {
        super(context, R.style.MyDialog);
        // Back presses and outside touches no longer close it, so the user must pick a button.
        setCancelable(false);
    }

    public void setListener(OnChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_dialog_consent);
        findViewById(R.id.tv_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onDecline();
                }
            }
        });
        findViewById(R.id.tv_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onAccept();
                }
            }
        });
    }
}
