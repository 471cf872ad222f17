/*
 * Sends only the account to app/getvalidate.php under request id 10020. An empty account is not
 * checked here; the server answers -1 for it, as GetValidateResponse lists.
 */
package com.torrorex.faceswaper.request.validate;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** Asks the server to mail a password-reset validation code to the account's email. */
public class GetValidateRequest extends HttpRequest<GetValidateResponse> {

    public GetValidateRequest(Context context, String account) {
        super(context, 10020, ServerConfig.getBaseUrl(context) + "app/getvalidate.php", GetValidateResponse.class);
        param("account", account);
    }
}
