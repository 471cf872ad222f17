/*
 * Runs the forgot-password screen: it sends the entered account in a GetValidateRequest and, once
 * the server accepts it, opens ForgetPasswordActivity with the returned user id and backs out of
 * this screen. Results from the HttpRequestQueue arrive in onRequestSuccess and onRequestFailed,
 * which turn them into handler messages. handleMessage then dismisses the loading dialog and shows
 * a toast or navigates. Request id 10020 is the only one the callbacks act on.
 */
package com.torrorex.faceswaper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.dialog.LoadingDialog;
import com.torrorex.faceswaper.request.validate.GetValidateRequest;
import com.torrorex.faceswaper.request.validate.GetValidateResponse;
import com.torrorex.faceswaper.util.StringUtils;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

public class SendEmailPasswordActivity extends BaseActivity implements View.OnClickListener, HttpRequestQueue.HttpCallback {
    View rootLayout;
    ImageView backButton;
    EditText accountInput;
    TextView validateButton;
    /**
     * Created once in onCreate with this activity as its callback.
     */
    HttpRequestQueue requestSender;//网络请求器
    LoadingDialog loadingDialog;//加载动画

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_email_password);
        rootLayout = findViewById(R.id.layout_root);
        backButton = (ImageView) findViewById(R.id.btn_left);
        accountInput = (EditText) findViewById(R.id.et_account);
        validateButton = (TextView) findViewById(R.id.tv_get_validate);
        validateButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        loadingDialog = new LoadingDialog(context, 0, 0);
        if (requestSender == null) {
            requestSender = new HttpRequestQueue();
            requestSender.setCallback(this);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_get_validate) {
            requestValidateCode();
        } else if (id == R.id.btn_left) {
            onBackPressed();
        }
    }

    /**
     * Unlike registration, there is no format check here; any non-empty account is sent and the
     * server decides.
     */
    private void requestValidateCode() {
        String account = accountInput.getText().toString();
        // Newlines are stripped before the empty check, so an account of line breaks alone is empty.
        if (account.contains("\n")) {
            account = account.replaceAll("\n", "");
        }
        if (StringUtils.isEmpty(account)) {
            ToastUtils.show(context, R.string.txt_account_empty);
            return;
        }
        // The dialog stays up until handleMessage receives a result message.
        loadingDialog.show();
        GetValidateRequest request = new GetValidateRequest(context, account);
        requestSender.addRequest(request);
    }

    @Override
    public void onRequestFailed(int requestId) {
        // A transport failure shows the same message as a negative server code.
        switch (requestId) {
            case 10020:
                handler.sendEmptyMessage(20049);
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        switch (requestId) {
            case 10020:
                if (response instanceof GetValidateResponse) {
                    GetValidateResponse validateResponse = (GetValidateResponse) response;
                    // -3 is tested before the general negative check; otherwise it would fall into
                    // the generic failure. It gets the account-does-not-exist message instead.
                    if (validateResponse.code == -3) {
                        handler.sendEmptyMessage(20075);
                        return;
                    }
                    if (validateResponse.code < 0) {
                        handler.sendEmptyMessage(20049);
                        return;
                    }
                    Message message = new Message();
                    message.what = 20050;
                    message.obj = validateResponse.userId;
                    handler.sendMessage(message);
                }
                break;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        // Late results after finishing are dropped without touching the UI.
        if (isFinishing()) {
            return;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.handleMessage(msg);
        switch (msg.what) {
            case 20049:
                ToastUtils.show(context, R.string.txt_get_validate_fail);
                break;
            case 20075:
                ToastUtils.show(context, R.string.txt_register_fail_no_exist);
                break;
            case 20050:
                ToastUtils.show(context, R.string.txt_get_validate_success);
                // The cast expects an Integer in obj, as posted by onRequestSuccess for 20050.
                int userId = (int) msg.obj;
                Intent intent = new Intent(context, ForgetPasswordActivity.class);
                intent.putExtra("INTENT_FORGET_PASSWORD_USER_ID_KEY", userId);
                startActivity(intent);
                // Runs after startActivity, so the next screen is already launched when this one
                // backs out.
                onBackPressed();
                break;
        }
    }
}
