/*
 * Lets a user set a new password with a validation code, for the user id passed in EXTRA_USER_ID.
 * The reset button checks the fields locally, then sends a ResetPasswordRequest; the reply is
 * mapped to a message code and handled in handleMessage. That method dismisses the progress dialog
 * and shows the matching toast; on success it leaves the screen.
 */
package com.torrorex.faceswaper.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.dialog.LoadingDialog;
import com.torrorex.faceswaper.net.password.ResetPasswordRequest;
import com.torrorex.faceswaper.net.password.ResetPasswordResponse;
import com.torrorex.faceswaper.util.StringUtils;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener,
        HttpRequestQueue.HttpCallback {
    /**
     * Key for the int extra holding the user id; a missing extra reads as 0.
     */
    public final static String EXTRA_USER_ID = "INTENT_FORGET_PASSWORD_USER_ID_KEY";
    EditText vCodeEdit;
    EditText passwordEdit;
    EditText passwordConfirmEdit;
    TextView resetButton;
    int userId;

    HttpRequestQueue httpQueue;
    LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        vCodeEdit = (EditText) findViewById(R.id.et_v_code);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        passwordConfirmEdit = (EditText) findViewById(R.id.et_password_confirm);
        resetButton = (TextView) findViewById(R.id.tv_reset_pwd);
        resetButton.setOnClickListener(this);
        progressDialog = new LoadingDialog(context, 0, 0);
        if (httpQueue == null) {
            httpQueue = new HttpRequestQueue();
            httpQueue.setCallback(this);
        }
        // With no usable id the screen finishes at once, since every reset request needs it.
        userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        if (userId == 0) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_reset_pwd:
                resetPassword();
                break;
        }
    }

    private void resetPassword() {
        String vCode = vCodeEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String passwordConfirm = passwordConfirmEdit.getText().toString();
        // Checks run in order and stop at the first failure: code, password, confirmation, then
        // whether the two passwords match. An empty confirmation shows the same message as an
        // empty password.
        if (StringUtils.isEmpty(vCode)) {
            ToastUtils.show(context, R.string.txt_validate_code_empty);
            return;
        }

        if (StringUtils.isEmpty(password)) {
            ToastUtils.show(context, R.string.txt_password_empty);
            return;
        }

        if (StringUtils.isEmpty(passwordConfirm)) {
            ToastUtils.show(context, R.string.txt_password_empty);
            return;
        }

        if (!passwordConfirm.equals(password)) {
            ToastUtils.show(context, R.string.txt_password_confirm_fail);
            return;
        }
        // A negative id, which onCreate lets through, does not send a request and asks the user to
        // get a new code.
        if (userId > 0) {
            progressDialog.show();
            ResetPasswordRequest resetPasswordRequest = new ResetPasswordRequest(context, userId, password, vCode);
            httpQueue.addRequest(resetPasswordRequest);
        } else {
            ToastUtils.show(context, R.string.txt_get_validate_again);
        }
    }

    @Override
    public void onRequestFailed(int requestId) {
        switch (requestId) {
            case 10021: // 重置密码
                handler.sendEmptyMessage(20051);
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        switch (requestId) {
            case 10021:
                if (response instanceof ResetPasswordResponse) {
                    ResetPasswordResponse resetPasswordResponse = (ResetPasswordResponse) response;
                    // A code of 0 means success, -3 means a wrong validation code, and any other
                    // code counts as a general failure. A response of another type posts nothing,
                    // so the progress dialog stays up.
                    if (resetPasswordResponse.code == 0) {
                        Message message = new Message();
                        message.what = 20052;
                        message.obj = resetPasswordResponse.data;
                        handler.sendMessage(message);

                    } else if (resetPasswordResponse.code == -3) {
                        handler.sendEmptyMessage(20053);
                    } else {
                        handler.sendEmptyMessage(20051);
                    }
                }
                break;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        if(!isFinishing()){
            // The dialog is dismissed for any message code before the switch, so every outcome
            // hides it.
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case 20051: // 重置失败
                    ToastUtils.show(context, R.string.txt_get_validate_fail);
                    break;
                case 20052: // 重置成功
                    ToastUtils.show(context, R.string.txt_reset_pwd_success);
                    // After a successful reset the screen goes back to the previous screen.
                    onBackPressed();
                    break;
                case 20053: // 验证码错误
                    ToastUtils.show(context, R.string.txt_reset_pwd_validate_fail);
                    break;
            }
        }
    }
}
