/*
 * Confirmation dialog for clearing messages: cancel closes it, and the OK button is given the
 * caller's listener directly.
 */
package com.torrorex.faceswaper.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;

public class ClearMessageDialog extends BaseDialog {
    private Context context;
    private TextView cancelButton;
    private TextView okButton;
    private TextView tipsText;
    private View.OnClickListener okClickListener;


    /**
     * Closes the dialog only when the click came from cancelButton; no other view uses this
     * listener.
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cancelButton == v) {
                dismiss();
            }
        }
    };

    public ClearMessageDialog(Context context, View.OnClickListener okClickListener) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.okClickListener = okClickListener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareData();
        initViews();
    }

    private void prepareData() {
    }

    /**
     * setContentView must run before the findViewById lookups. Nothing here dismisses on OK, so
     * the caller's okClickListener has to close the dialog if it should close.
     */
    private void initViews() {
        setContentView(R.layout.dialog_clear_message);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        okButton = (TextView) findViewById(R.id.tv_ok);
        tipsText = (TextView) findViewById(R.id.tv_tips);
        cancelButton.setOnClickListener(cancelClickListener);
        okButton.setOnClickListener(okClickListener);
    }
}
