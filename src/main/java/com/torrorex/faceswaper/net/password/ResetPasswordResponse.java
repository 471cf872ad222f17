/*
 * Branch on code; data is declared as Object, so callers must cast or convert it themselves.
 */
package com.torrorex.faceswaper.net.password;

import com.torrorex.photo.httplibrary.core.HttpResponse;

/** code: 0 reset, -1 a missing field or user, -3 a wrong or expired code; data is the user id. */
public class ResetPasswordResponse extends HttpResponse {
    public int code;
    public Object data;
}
