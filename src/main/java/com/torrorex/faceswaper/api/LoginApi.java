/*
 * Request and response for email login. The account and password are sent as the parameters
 * "account" and "password" to app/login.php under the server's base URL, and the answer is read
 * into LoginResponse.
 */
package com.torrorex.faceswaper.api;

import android.content.Context;

import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;
import com.torrorex.photo.httplibrary.core.HttpResponse;

/** Login by email and password. */
public class LoginApi {

    public static class LoginRequest extends HttpRequest<LoginResponse> {

        public LoginRequest(Context context, String account, String password) {
            super(context, 10008, ServerConfig.getBaseUrl(context) + "app/login.php", LoginResponse.class);
            param("account", account);
            param("password", password);
        }
    }

    /** code: 0 logged in (user is set), -1 an empty field, -3 a wrong email or password. */
    public static class LoginResponse extends HttpResponse {
        public int code;
        public UserInfo user;
    }
}
