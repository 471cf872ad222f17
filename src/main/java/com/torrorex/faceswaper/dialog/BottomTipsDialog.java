/*
 * Shows a bottom sheet with two action rows and a cancel row. The constructor stores the labels,
 * the visibility flag for the first action and the listener, and onCreate inflates the layout and
 * applies them in initViews. Every click goes through onClick: an action row calls its listener
 * method first and then dismisses, while cancel or a tap on the root layout only dismisses.
 */
package com.torrorex.faceswaper.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;

/**
 * 带三个选项的底部弹出框
 */
public class BottomTipsDialog extends Dialog implements View.OnClickListener {

    LinearLayout layoutRoot;

    TextView tvCancel;

    TextView tvAction1;
    TextView tvAction2;

    View lineAction1;

    boolean showAction1;

    String text1;
    String text2;

    public interface ActionListener {
        void onAction1();

        void onAction2();
    }

    ActionListener listener;

    /**
     * The texts and the flag are read only in initViews, so they take effect when the dialog is
     * first created on show.
     */
    public BottomTipsDialog(Context context, String text1, String text2, boolean showAction1, ActionListener listener) {
        super(context, R.style.ShareDialog);
        this.listener = listener;
        this.text1 = text1;
        this.text2 = text2;
        this.showAction1 = showAction1;
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bottom_three_tips);
        initViews();
    }

    private void initViews() {
        layoutRoot = (LinearLayout) findViewById(R.id.layout_root);

        tvCancel = (TextView) findViewById(R.id.tv_cancel);

        tvAction1 = (TextView) findViewById(R.id.tv_action_1);
        tvAction2 = (TextView) findViewById(R.id.tv_action_2);

        tvAction1.setText(text1);
        tvAction2.setText(text2);

        tvAction1.setOnClickListener(this);
        tvAction2.setOnClickListener(this);

        tvCancel.setOnClickListener(this);
        layoutRoot.setOnClickListener(this);

        lineAction1 = findViewById(R.id.view_action_1_line);
        // When showAction1 is false, both the first row and its divider are GONE, so no empty gap
        // or stray line is left above the second row.
        tvAction1.setVisibility(showAction1 ? View.VISIBLE : View.GONE);
        lineAction1.setVisibility(showAction1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
            // A tap on the root layout counts the same as the cancel row.
            case R.id.layout_root:
                dismiss();
                break;
            case R.id.tv_action_1:
                listener.onAction1();
                dismiss();
                break;
            case R.id.tv_action_2: {
                listener.onAction2();
                dismiss();
            }
            default:
                break;
        }
    }
}
