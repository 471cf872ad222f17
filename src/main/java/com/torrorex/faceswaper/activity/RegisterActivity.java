/*
 * Runs the sign-up screen: it collects an email-style account, a user name and a password entered
 * twice, checks them locally, then queues a RegisterRequest on an HttpRequestQueue that calls back
 * into this activity. Request results become handler messages. handleMessage then dismisses the
 * loading dialog and either shows a toast or, on success, saves the user, may queue an account
 * sync and finishes with RESULT_OK. The check box gates submission and restyles the register
 * button. A clickable span on the agreement text opens UserAgreementActivity.
 */
package com.torrorex.faceswaper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.prefs.DailyCounterPrefs;
import com.torrorex.faceswaper.dialog.LoadingDialog;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.net.account.AccountSyncRequest;
import com.torrorex.faceswaper.request.register.RegisterRequest;
import com.torrorex.faceswaper.request.register.RegisterResponse;
import com.torrorex.faceswaper.util.DeviceUtils;
import com.torrorex.faceswaper.util.StringUtils;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, HttpRequestQueue.HttpCallback {
    View rootLayout;
    ImageView backButton;
    EditText accountInput, passwordInput, passwordConfirmInput, userNameInput;
    TextView registerButton, agreementText;
    CheckBox agreeCheckBox;
    /**
     * Created once in onCreate with this activity as its callback; register and sync requests
     * share it, so results of both arrive in onRequestSuccess and onRequestFailed.
     */
    HttpRequestQueue requestSender;   //网络请求器
    LoadingDialog loadingDialog;   //动画

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        rootLayout = findViewById(R.id.layout_root);

        backButton = (ImageView) findViewById(R.id.iv_left);
        accountInput = (EditText) findViewById(R.id.et_account);
        passwordInput = (EditText) findViewById(R.id.et_password);
        passwordConfirmInput = (EditText) findViewById(R.id.et_password_confirm);
        userNameInput = (EditText) findViewById(R.id.et_user_name);
        registerButton = (TextView) findViewById(R.id.tv_register);
        registerButton.setOnClickListener(this);
        agreementText = (TextView) findViewById(R.id.tv_agree);
        backButton.setOnClickListener(this);
        agreeCheckBox = (CheckBox) findViewById(R.id.check_box);
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the background changes: the button stays clickable when unchecked, and
                // onClick itself refuses to submit unless the box is checked.
                registerButton.setBackgroundResource(isChecked ? R.drawable.btn_login_radius_background_shape : R.drawable.btn_login_radius_background_able_shape);
            }
        });
        loadingDialog = new LoadingDialog(context, 0, 0);
        String clickString = context.getString(R.string.txt_user_agreement);
        // Stays 0 when the text matches neither known wording, so the whole string becomes the
        // link.
        int linkStart = 0;
        try {
            if ("注册即视为同意我们的用户条款".equals(clickString)) {
                // The Chinese wording is 14 characters, so linkStart is 10 and the last four
                // characters become the link.
                linkStart = clickString.length() - 4;
            } else if ("By signing up you agree to our Terms of Use".equals(clickString)) {
                // The English wording is 43 characters, so linkStart is 31 and exactly "Terms of
                // Use" becomes the link.
                linkStart = clickString.length() - 12;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int linkEnd = clickString.length();
        SpannableString spanableStr = new SpannableString(clickString);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(context, UserAgreementActivity.class);
                startActivity(intent);
            }
        };
        spanableStr.setSpan(clickableSpan, linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setText(spanableStr);
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan, so
        // onClick would never fire.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        if (requestSender == null) {
            requestSender = new HttpRequestQueue();
            requestSender.setCallback(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_register) {
            if (agreeCheckBox.isChecked()) {
                submitRegister();
            } else {
                // Nothing is queued while the box is unchecked; only the toast is shown.
                ToastUtils.show(context, R.string.txt_user_agreement_no_check);
            }
        } else if (id == R.id.tv_agree) {

        } else if (id == R.id.iv_left) {
            onBackPressed();
        }
    }

    private void submitRegister() {
        String account = accountInput.getText().toString();
        String userName = userNameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirmPassword = passwordConfirmInput.getText().toString();
        if (StringUtils.isEmpty(account)) {
            ToastUtils.show(context, R.string.txt_account_empty);
            return;
        }
        if (account.contains(" ") || !account.contains("@") || !account.contains(".")) {
            ToastUtils.show(context, R.string.txt_account_email);
            return;
        }
        if (StringUtils.isEmpty(userName)) {
            ToastUtils.show(context, R.string.txt_user_name_empty);
            return;
        }
        if (StringUtils.isEmpty(password)) {
            ToastUtils.show(context, R.string.txt_password_empty);
            return;
        }
        // An empty confirmation gets the same message as an empty password.
        if (StringUtils.isEmpty(confirmPassword)) {
            ToastUtils.show(context, R.string.txt_password_empty);
            return;
        }
        // Compared exactly with no trimming, so a trailing space in one field fails the match.
        if (!confirmPassword.equals(password)) {
            ToastUtils.show(context, R.string.txt_password_confirm_fail);
            return;
        }
        // Shown before queuing; handleMessage dismisses it when a result message arrives.
        loadingDialog.show();
        RegisterRequest request = new RegisterRequest(context, account, password, userName, 0);
        requestSender.addRequest(request);
    }

    @Override
    public void onRequestFailed(int requestId) {
        // Only 10009 failures reach the user. A failed 10025 is ignored, which leaves the pending
        // flag set, so syncAccountIfNeeded sends the key again after the next successful
        // registration.
        switch (requestId) {
            case 10009:
                handler.sendEmptyMessage(20016);
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        switch (requestId) {
            // Completing 10025 clears the flag that syncAccountIfNeeded checks, so the sync key is
            // not sent again.
            case 10025:
                DailyCounterPrefs.setSyncPending(context, false);
                break;
            case 10009:
                if (response instanceof RegisterResponse) {
                    RegisterResponse registerResponse = (RegisterResponse) response;
                    // Any negative code is a failure: -2 gets its own message (20017) and every
                    // other negative value gets the generic one (20016). Zero or positive counts
                    // as success.
                    if (registerResponse.code < 0) {
                        if (registerResponse.code == -2) {
                            handler.sendEmptyMessage(20017);
                        } else {
                            handler.sendEmptyMessage(20016);
                        }
                        return;
                    }
                    Message message = new Message();
                    message.what = 20018;
                    // The new user's info travels in obj so handleMessage can save it.
                    message.obj = registerResponse.userInfo;
                    handler.sendMessage(message);
                }
                break;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        // Results that arrive after the activity started finishing are dropped, with no toast and
        // no dialog change.
        if (isFinishing()) {
            return;
        }
        // Every message that gets this far ends the loading state, whatever its outcome.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.handleMessage(msg);
        switch (msg.what) {
            case 20016:
                ToastUtils.show(context, R.string.txt_register_fail);
                break;
            case 20017:
                ToastUtils.show(context, R.string.txt_register_fail_exist);
                break;
            case 20018:
                if (msg.obj instanceof UserInfo) {
                    UserInfo userInfo = (UserInfo) msg.obj;
                    // Set before saving so the stored record carries this device's id.
                    userInfo.deviceId = DeviceUtils.getUid(context);
                    UserManager.getInstance().saveUserInfo(context, userInfo);
                    // Must follow saveUserInfo, because syncAccountIfNeeded reads the user back
                    // through getUserInfo to obtain the id.
                    syncAccountIfNeeded();
                    UserManager.getInstance().notifyLogin();
                    Intent intent = new Intent();
                    intent.putExtra("success", 1);
                    // The caller receives RESULT_OK with the extra "success" set to 1.
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Sends the sync key only when the pending flag is set, the key is non-empty and the saved
     * user has a positive id. Otherwise nothing is sent.
     */
    private void syncAccountIfNeeded() {
        if (DailyCounterPrefs.isSyncPending(context)) {
            String syncKey = DailyCounterPrefs.getSyncKey(context);
            if (!StringUtils.isEmpty(syncKey)) {
                UserInfo userInfo = UserManager.getInstance().getUserInfo(context);
                if (userInfo != null && userInfo.id > 0) {
                    syncAccount(userInfo.id, syncKey);
                }
            }
        }
    }

    private void syncAccount(int userId, String syncKey) {
        // Queues nothing if the queue was never created.
        if (requestSender != null) {
            // Application context, because this activity finishes right after queuing the request.
            // Its 10025 result is handled in onRequestSuccess, not through handleMessage.
            AccountSyncRequest accountSyncRequest = new AccountSyncRequest(getApplicationContext(), userId, syncKey);
            requestSender.addRequest(accountSyncRequest);
        }
    }
}
