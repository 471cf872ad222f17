/*
 * Shows a feedback dialog with a text field, two selectable option rows, and cancel and send
 * buttons. onCreate runs initData and then initViews, which inflates the layout and routes all
 * four clicks to onClick. Only the cancel button has a case there, and it dismisses the dialog.
 */
package com.torrorex.faceswaper.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;

public class ThanksDialog extends BaseDialog implements View.OnClickListener {

    private Context context;

    private TextView tvCancel;
    private TextView tvSend;

    private RelativeLayout layoutWords;
    private RelativeLayout layoutNotice;

    private EditText etSay;

    public ThanksDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.dialog_thanks);
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvSend = (TextView) findViewById(R.id.tv_send);

        layoutWords = (RelativeLayout) findViewById(R.id.layout_words);
        layoutNotice = (RelativeLayout) findViewById(R.id.layout_notice);

        etSay = (EditText) findViewById(R.id.et_say);

        tvCancel.setOnClickListener(this);
        tvSend.setOnClickListener(this);
        layoutWords.setOnClickListener(this);
        layoutNotice.setOnClickListener(this);

        // setSelected puts the words row in the selected state from the start, so any state-based
        // background shows it as chosen when the dialog opens.
        layoutWords.setSelected(true);
    }

    private void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }
}
