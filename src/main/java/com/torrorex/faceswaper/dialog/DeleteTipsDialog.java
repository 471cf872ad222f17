/*
 * Delete confirmation dialog with optional custom tip text. Cancel closes it. The OK button runs
 * the caller's listener, which gets the click and must dismiss the dialog itself if it should
 * close.
 */
package com.torrorex.faceswaper.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;

public class DeleteTipsDialog extends BaseDialog {
    private Context context;
    private TextView cancelButton;
    private TextView okButton;
    private TextView tipsText;
    private View.OnClickListener okClickListener;

    private String tips;

    /**
     * Dismisses only for clicks from cancelButton.
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cancelButton == v) {
                dismiss();
            }
        }
    };

    /**
     * tips may be null or empty, in which case the layout's own tip text stays.
     */
    public DeleteTipsDialog(Context context, String tips,  View.OnClickListener okClickListener) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.okClickListener = okClickListener;
        this.tips = tips;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareData();
        initViews();
    }

    private void prepareData() {
    }

    private void initViews() {
        setContentView(R.layout.dialog_delete_tips);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        okButton = (TextView) findViewById(R.id.tv_ok);
        tipsText = (TextView) findViewById(R.id.tv_tips);
        if (!TextUtils.isEmpty(tips)) tipsText.setText(tips);
        cancelButton.setOnClickListener(cancelClickListener);
        okButton.setOnClickListener(okClickListener);
    }
}
