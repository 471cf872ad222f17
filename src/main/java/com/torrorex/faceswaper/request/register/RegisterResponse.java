/*
 * Response model: the library fills code and userInfo. Check code before reading userInfo.
 */
package com.torrorex.faceswaper.request.register;

import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.photo.httplibrary.core.HttpResponse;

/** code: 0 registered (userInfo is the new user), -1 an empty field, -2 the email is taken. */
public class RegisterResponse extends HttpResponse {
    public int code;
    public UserInfo userInfo;
}
