/*
 * Completes a password reset: the mailed code vCode and the new password go together with userId,
 * and the response code tells which check failed.
 */
package com.torrorex.faceswaper.net.password;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** Sets a new password for userId with the validation code that was mailed to the user. */
public class ResetPasswordRequest extends HttpRequest<ResetPasswordResponse> {

    public ResetPasswordRequest(Context context, int userId, String password, String vCode) {
        super(context, 10021, ServerConfig.getBaseUrl(context) + "app/resetpassword.php", ResetPasswordResponse.class);
        param("userId", userId);
        param("password", password);
        param("vCode", vCode);
    }
}
