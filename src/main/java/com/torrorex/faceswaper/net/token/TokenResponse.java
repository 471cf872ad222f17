/*
 * The token field is private and read only through getToken, which gives null if the reply had no
 * token.
 */
package com.torrorex.faceswaper.net.token;

import com.torrorex.photo.httplibrary.core.HttpResponse;

/** The server's answer to TokenRequest: the upload token. */
public class TokenResponse extends HttpResponse {
    private String token;

    public String getToken() {
        return token;
    }
}
