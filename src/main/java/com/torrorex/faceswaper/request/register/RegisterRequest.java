/*
 * Sends account, password, user name and login type to app/register.php under request id 10009.
 * The request makes no checks of its own. Empty fields are left to the server, which answers code
 * -1 for them in RegisterResponse.
 */
package com.torrorex.faceswaper.request.register;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/**
 * Creates an account: loginType 0 is an email account with a password; loginType 1 a Facebook
 * account (account is the Facebook profile id, no password), which logs in when it exists already.
 */
public class RegisterRequest extends HttpRequest<RegisterResponse> {

    public RegisterRequest(Context context, String account, String password, String userName, int loginType) {
        super(context, 10009, ServerConfig.getBaseUrl(context) + "app/register.php", RegisterResponse.class);
        param("account", account);
        param("password", password);
        param("userName", userName);
        param("loginType", loginType);
    }
}
