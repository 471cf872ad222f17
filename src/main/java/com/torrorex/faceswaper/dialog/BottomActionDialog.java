/*
 * Bottom confirmation dialog whose single action button shows the given message. Tapping that
 * button calls the listener's onConfirm and then closes the dialog. The cancel button, the root
 * layout or a touch outside the window only close it.
 */
package com.torrorex.faceswaper.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;

public class BottomActionDialog extends Dialog implements View.OnClickListener {

    ActionListener listener;
    String message;

    LinearLayout rootLayout;
    TextView cancelView;
    TextView actionView;

    /**
     * The listener is required, because the action branch in onClick calls it without a null
     * check.
     */
    public BottomActionDialog(Context context, String message, ActionListener listener) {
        super(context, R.style.ShareDialog);
        this.listener = listener;
        this.message = message;
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bottom_tips);
        initViews();
    }

    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.layout_root);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        actionView = (TextView) findViewById(R.id.tv_action);
        actionView.setText(message);
        cancelView.setOnClickListener(this);
        actionView.setOnClickListener(this);
        rootLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
            case R.id.layout_root:
                dismiss();
                break;
            case R.id.tv_action:
                // onConfirm runs before dismiss, so the listener is called while the dialog is
                // still showing.
                listener.onConfirm();
                dismiss();
                break;
        }
    }

    public interface ActionListener {
        void onConfirm();
    }
}
