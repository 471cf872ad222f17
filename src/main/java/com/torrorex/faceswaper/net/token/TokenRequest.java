/*
 * Unlike the other calls, the caller passes the full URL and the request id; only the action name
 * is sent, and the token comes back in TokenResponse.
 */
package com.torrorex.faceswaper.net.token;

import android.content.Context;

import com.torrorex.photo.httplibrary.core.HttpRequest;

/**
 * Asks the server (app/gettoken.php) for a token that lets the Qiniu uploader store files. The name
 * says which token is wanted ("gettoken").
 */
public class TokenRequest extends HttpRequest<TokenResponse> {

    public TokenRequest(Context context, int requestId, String name, String url) {
        super(context, requestId, url, TokenResponse.class);
        param("action", name);
    }
}
