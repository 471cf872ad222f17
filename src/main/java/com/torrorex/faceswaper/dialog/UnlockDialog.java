/*
 * Shows an unlock prompt with OK and cancel buttons. OK runs the listener passed to the
 * constructor, and cancel runs the inner cancelListener, which dismisses the dialog.
 */
package com.torrorex.faceswaper.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;

public class UnlockDialog extends BaseDialog {
    private Context context;

    private View.OnClickListener okListener;

    private TextView tvCancel;
    private TextView tvOk;

    public UnlockDialog(Context context, View.OnClickListener listener) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.okListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.dialog_unlock_res);
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvOk = (TextView) findViewById(R.id.tv_ok);

        tvCancel.setOnClickListener(cancelListener);
        // The OK listener receives the clicked view but not the dialog, and nothing here dismisses
        // after it, so closing on OK is left to the caller.
        tvOk.setOnClickListener(okListener);
    }

    private void initData() {

    }

    /**
     * Created along with the instance, so it already exists when initViews attaches it in
     * onCreate.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tvCancel == v)
                dismiss();
        }
    };

}
