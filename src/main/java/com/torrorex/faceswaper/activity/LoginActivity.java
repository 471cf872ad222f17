/*
 * Signs the user in with an account and password, or through Facebook. A password login queues a
 * LoginRequest. A Facebook login reads the current profile and queues a RegisterRequest that uses
 * the profile id as the account. A successful login or register becomes a LOGIN_SUCCESS message,
 * which saves the user, may queue an account sync, notifies UserManager and closes the screen.
 * Facebook and HTTP callbacks only post message codes to the handler. handleMessage dismisses the
 * loading dialog for every message before it acts. The register screen is started for a result,
 * and RESULT_OK from it closes this screen too.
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
import com.torrorex.faceswaper.net.account.AccountSyncRequest;
import com.torrorex.faceswaper.api.LoginApi;
import com.torrorex.faceswaper.request.register.RegisterRequest;
import com.torrorex.faceswaper.request.register.RegisterResponse;
import com.torrorex.faceswaper.prefs.DailyCounterPrefs;
import com.torrorex.faceswaper.dialog.LoadingDialog;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.util.DeviceUtils;
import com.torrorex.faceswaper.util.StringUtils;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginActivity extends BaseActivity implements View.OnClickListener, HttpRequestQueue.HttpCallback {
    ImageView backButton;
    View rootLayout;
    EditText accountInput;
    EditText passwordInput;
    TextView registerView;
    TextView forgetView;
    ImageView facebookLoginView;
    TextView loginView;
    ImageView iconView;

    /**
     * Lets onActivityResult tell the register screen's result apart from Facebook's results.
     */
    public final static int REQUEST_CODE_REGISTER = 20001;

    CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The SDK is initialized before the CallbackManager is created and before the login
        // callback is registered on it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        rootLayout = findViewById(R.id.layout_root);
        backButton = (ImageView) findViewById(R.id.iv_left);
        accountInput = (EditText) findViewById(R.id.et_account);
        passwordInput = (EditText) findViewById(R.id.et_password);
        loginView = (TextView) findViewById(R.id.tv_login);
        iconView = (ImageView) findViewById(R.id.iv_icon);
        loginView.setOnClickListener(this);
        registerView = (TextView) findViewById(R.id.tv_register);
        registerView.setOnClickListener(this);
        forgetView = (TextView) findViewById(R.id.tv_forget);
        forgetView.setOnClickListener(this);
        facebookLoginView = (ImageView) findViewById(R.id.iv_facebook_login);
        facebookLoginView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // A success with a profile posts REGISTER with the profile name and id. A success without
        // a profile posts FACEBOOK_LOGIN, which registers a replacement callback in handleMessage.
        // An error passes the exception message as obj.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleLoginResult(loginResult);
            }

            final void handleLoginResult(LoginResult loginResult) {
                Profile profile = Profile.getCurrentProfile();
                if (profile != null) {
                    UserInfo info = new UserInfo();
                    info.name = profile.getName();
                    info.account = profile.getId();
                    Message message = new Message();
                    message.what = REGISTER;
                    message.obj = info;
                    handler.sendMessage(message);
                } else {
                    Message m = new Message();
                    m.what = FACEBOOK_LOGIN;
                    handler.sendMessage(m);
                }
            }

            @Override
            public void onCancel() {
                handler.sendEmptyMessage(CANCEL);
            }

            @Override
            public void onError(FacebookException e) {
                Message message = new Message();
                message.what = ERROR;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }
        });
        // Shown by attemptLogin and by the REGISTER message. handleMessage dismisses it for any
        // message.
        loadingDialog = new LoadingDialog(context, 0, 0);
        // Created only once per instance. Login, register and account sync results all arrive in
        // onRequestSuccess.
        if (requestManager == null) {
            requestManager = new HttpRequestQueue();
            requestManager.setCallback(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login: {
                attemptLogin();
                break;
            }
            case R.id.tv_register: {
                Intent intent = new Intent(this, RegisterActivity.class);
                startActivityForResult(intent, REQUEST_CODE_REGISTER);
                break;
            }
            case R.id.iv_facebook_login: {
                // Logging out first clears any current Facebook session, so each tap goes through
                // the login flow again.
                LoginManager.getInstance().logOut();
                LoginManager.getInstance().logInWithPublishPermissions(this, null);
                break;
            }
            case R.id.tv_forget: {
                startActivity(new Intent(context, SendEmailPasswordActivity.class));
                break;
            }
            case R.id.iv_left: {
                onBackPressed();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 开始登录请求
     */
    private void attemptLogin() {
        // The account is checked before the password, so only one toast appears. Example: if both
        // fields are empty, only the account-empty message shows.
        String account = accountInput.getText().toString();
        String password = passwordInput.getText().toString();
        if (StringUtils.isEmpty(account)) {
            ToastUtils.show(context, R.string.txt_account_empty);
        } else if (StringUtils.isEmpty(password)) {
            ToastUtils.show(context, R.string.txt_password_empty);
        } else {
            // The dialog stays up until a failure or success message reaches handleMessage.
            loadingDialog.show();
            LoginApi.LoginRequest loginRequest = new LoginApi.LoginRequest(context, account, password);
            requestManager.addRequest(loginRequest);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the register screen closes this one. Every other result, including
        // a cancelled register, is passed to the Facebook CallbackManager.
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_OK) {
            // 注册完成，关闭
            finish();
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestFailed(int requestId) {
        // Login and register failures both show the general login-fail toast. A failed account
        // sync posts nothing, so its pending flag stays set and a later login tries again.
        switch (requestId) {
            case 10008: {
                // login request
                handler.sendEmptyMessage(LOGIN_FAIL);
                break;
            }
            case 10009: {
                // register request
                handler.sendEmptyMessage(LOGIN_FAIL);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        switch (requestId) {
            case 10008: {
                // login request
                if (response instanceof LoginApi.LoginResponse) {
                    LoginApi.LoginResponse loginResponse = (LoginApi.LoginResponse) response;
                    // Negative codes are failures: -1 shows the empty-field message, -3 the
                    // exists message and any other the general login failure.
                    if (loginResponse.code < 0) {
                        if (loginResponse.code == -1) {
                            handler.sendEmptyMessage(PARAM_EMPTY);
                        } else if (loginResponse.code == -3) {
                            handler.sendEmptyMessage(FAIL_EXIST);
                        } else {
                            handler.sendEmptyMessage(LOGIN_FAIL);
                        }
                    } else {
                        // A code of 0 or more counts as success, and the returned user travels as
                        // obj to the LOGIN_SUCCESS handling.
                        Message message = new Message();
                        message.what = LOGIN_SUCCESS;
                        message.obj = loginResponse.user;
                        handler.sendMessage(message);
                    }
                }
                break;
            }
            case 10009: {
                // register request
                if (response instanceof RegisterResponse) {
                    RegisterResponse registerResponse = (RegisterResponse) response;
                    // Only -2 is mapped. It posts EMAIL_FORMAT_ERROR, which has no case in
                    // handleMessage and only dismisses the loading dialog. Other negative codes
                    // post nothing.
                    if (registerResponse.code < 0) {
                        if (registerResponse.code == -2) {
                            handler.sendEmptyMessage(EMAIL_FORMAT_ERROR);
                        }
                    } else {
                        // 登录成功
                        Message message = new Message();
                        message.what = LOGIN_SUCCESS;
                        message.obj = registerResponse.userInfo;
                        handler.sendMessage(message);
                    }
                }
                break;
            }
            case 10025: {
                // account sync request
                DailyCounterPrefs.setSyncPending(context, false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Message codes that the login, register and Facebook callbacks post to the handler.
     */
    final private static int LOGIN_FAIL = 20019;
    final private static int PARAM_EMPTY = 20020;
    final private static int FAIL_EXIST = 20021;
    final private static int LOGIN_SUCCESS = 20022;
    final private static int ERROR = 20023;
    final private static int CANCEL = 20024;
    final private static int REGISTER = 20025;
    final private static int EMAIL_FORMAT_ERROR = 20017;
    final private static int FACEBOOK_LOGIN = 20076;

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Once the screen is finishing, messages are dropped, so late results raise no toasts and
        // queue no requests.
        if (isFinishing()) {
            return;
        }
        // Runs for every code. REGISTER then shows the dialog again for its own request.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        switch (msg.what) {
            case LOGIN_FAIL: {
                ToastUtils.show(context, R.string.txt_login_fail);
                break;
            }
            case PARAM_EMPTY: {
                ToastUtils.show(context, R.string.txt_login_fail_empty);
                break;
            }
            case FAIL_EXIST: {
                ToastUtils.show(context, R.string.txt_login_fail_exist);
                break;
            }
            case LOGIN_SUCCESS: {
                if (msg.obj instanceof UserInfo) {
                    UserInfo info = (UserInfo) msg.obj;
                    // The device id is set before saving, so the stored user carries it.
                    info.deviceId = DeviceUtils.getUid(context);
                    UserManager.getInstance().saveUserInfo(context, info);
                    // Must come after saveUserInfo. The sync reads the user back from UserManager and
                    // needs an id greater than 0.
                    syncAccountIfNeeded();
                    UserManager.getInstance().notifyLogin();
                    finish();
                }
                break;
            }
            case ERROR: {
                if (msg.obj instanceof String) {
                    String m = (String) msg.obj;
                    // The toast is the Facebook-failure string followed by " error:" and the
                    // exception message. Example: the message "timeout" is appended as "
                    // error:timeout".
                    ToastUtils.show(context, context.getString(R.string.txt_login_fail_facebook) + " error:" + m);
                }
                break;
            }
            case REGISTER: {
                if (msg.obj instanceof UserInfo) {
                    UserInfo info = (UserInfo) msg.obj;
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                    // The Facebook profile id is the account and the password is empty. The result
                    // comes back under the register request id in onRequestSuccess and ends in
                    // LOGIN_SUCCESS like a password login.
                    RegisterRequest registerRequest = new RegisterRequest(context, info.account, "", info.name, 1);
                    requestManager.addRequest(registerRequest);

                }
                break;
            }
            case FACEBOOK_LOGIN: {
                // Only registers a new callback and starts no login, so it takes effect on the
                // next Facebook login. Its null-profile path posts ERROR with a fixed text instead
                // of FACEBOOK_LOGIN, so a missing profile cannot post this case again.
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        handleLoginResult(loginResult);
                    }

                    final void handleLoginResult(LoginResult loginResult) {
                        Profile profile = Profile.getCurrentProfile();
                        if (profile != null) {
                            UserInfo info = new UserInfo();
                            info.name = profile.getName();
                            info.account = profile.getId();
                            Message message = new Message();
                            message.what = REGISTER;
                            message.obj = info;
                            handler.sendMessage(message);
                        } else {
                            Message m = new Message();
                            m.what = ERROR;
                            m.obj = "Profile == null";
                            handler.sendMessage(m);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // CANCEL has no case in handleMessage, so it only dismisses the loading
                        // dialog.
                        handler.sendEmptyMessage(CANCEL);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Message message = new Message();
                        message.what = ERROR;
                        message.obj = e.getMessage();
                        handler.sendMessage(message);
                    }
                });
                break;
            }
            default:
                break;
        }
    }


    LoadingDialog loadingDialog;
    HttpRequestQueue requestManager;

    private void syncAccountIfNeeded() {
        // Sync runs only when the flag is set, a sync key is stored and the saved user has an
        // id greater than 0. Otherwise nothing is sent and the flag stays set.
        if (DailyCounterPrefs.isSyncPending(context)) {
            String syncKey = DailyCounterPrefs.getSyncKey(context);
            if (StringUtils.isEmpty(syncKey)) {
                return;
            }
            UserInfo user = UserManager.getInstance().getUserInfo(context);
            if (user == null || user.id <= 0) {
                return;
            }
            syncAccount(user.id, syncKey);
        }
    }

    /**
     * 同步账户
     */
    private void syncAccount(int id, String syncKey) {
        // The result arrives in onRequestSuccess under the account-sync id, which clears the
        // pending flag.
        if (requestManager != null) {
            AccountSyncRequest accountSyncRequest = new AccountSyncRequest(getApplicationContext(), id, syncKey);
            requestManager.addRequest(accountSyncRequest);
        }
    }
}
