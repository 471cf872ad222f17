/*
 * Asks the user for a display name and shows the device UID with a copy button. onCreate inflates
 * the layout, caps typed text through a TextWatcher, fills the UID row, and hides that row if
 * showCopyLayout is false. onClick then clears the field, cancels, or hands the name to
 * OnNameConfirmListener and dismisses.
 */
package com.torrorex.faceswaper.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.util.DeviceUtils;
import com.torrorex.faceswaper.util.StringUtils;

public class UserNameDialog extends BaseDialog implements View.OnClickListener {

    TextView tvCancel;

    TextView tvOk;

    ImageView ivClear;

    ImageView ivCopy;

    RelativeLayout layoutCopyId;

    EditText etName;

    TextView tvUid;


    boolean showCopyLayout = true;

    OnNameConfirmListener listener;

    public interface OnNameConfirmListener {
        void onNameConfirm(String name);
    }

    /**
     * The private constructor fixes the theme; callers use the public one, which always picks
     * MyDialog.
     */
    private UserNameDialog(Context context, int theme) {
        super(context, theme);
    }

    public UserNameDialog(Context context, OnNameConfirmListener listener, boolean showCopyLayout) {
        this(context, R.style.MyDialog);
        this.listener = listener;
        this.showCopyLayout = showCopyLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE lets the window shrink above the keyboard, and STATE_HIDDEN keeps the
        // keyboard closed until the field is touched.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.dialog_user_name);

        layoutCopyId = (RelativeLayout) findViewById(R.id.layout_copy_id);

        etName = (EditText) findViewById(R.id.et_name);

        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvOk = (TextView) findViewById(R.id.tv_ok);

        ivClear = (ImageView) findViewById(R.id.iv_clear);

        tvUid = (TextView) findViewById(R.id.uid_show);
        ivCopy = (ImageView) findViewById(R.id.uid_copy);

        tvCancel.setOnClickListener(this);
        tvOk.setOnClickListener(this);
        ivClear.setOnClickListener(this);

        etName.setHint("Snap Studio");
        etName.addTextChangedListener(new TextWatcher() {
            // Holds the latest full text from onTextChanged, so afterTextChanged can compare
            // against it without reading the Editable.
            private String text;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                text = s.toString();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(text))
                    return;
                String nameNew = StringUtils.limitLength(text, 500);
                // setText re-enters this watcher; the equality check makes the second pass return
                // once the limited text is stable. setSelection then moves the cursor to the end
                // of the shortened text.
                if (TextUtils.isEmpty(nameNew) || nameNew.equals(text))
                    return;
                etName.setText(nameNew);
                etName.setSelection(nameNew.length());
            }
        });

        bindUid();

        // Hiding happens after bindUid, so the UID text and copy listener are still set even when
        // the row is not shown.
        if (!showCopyLayout) {
            hideCopyLayout();
        }
    }

    public void hideCopyLayout() {
        layoutCopyId.setVisibility(View.GONE);
    }

    private void bindUid() {
        String uidStr = "UID:" + DeviceUtils.getUid(context);
        tvUid.setText(uidStr);
        ivCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyUid();
            }
        });
    }

    private void copyUid() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The raw UID, without the "UID:" prefix shown in tvUid, goes to the clipboard.
        ClipData clip = ClipData.newPlainText("My UID", DeviceUtils.getUid(context));
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_ok:
                String name = etName.getText().toString();
                // An empty field confirms the hint instead, so leaving it blank yields "Snap
                // Studio".
                if (StringUtils.isEmpty(name))
                    name = etName.getHint().toString();
                // The listener is called before dismiss, so it sees the dialog still showing.
                listener.onNameConfirm(name);
                dismiss();
                break;
            case R.id.iv_clear:
                etName.setText("");
                break;
            default:
                break;
        }
    }
}
