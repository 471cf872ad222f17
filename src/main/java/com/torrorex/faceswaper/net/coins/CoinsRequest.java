/*
 * Looks up a gold balance by user key rather than by id; the key is sent under the lowercase
 * parameter name userkey.
 */
package com.torrorex.faceswaper.net.coins;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** Asks for the gold balance of the user with this key. */
public class CoinsRequest extends HttpRequest<CoinsResponse> {

    public CoinsRequest(Context context, String userKey) {
        super(context, 10033, ServerConfig.getBaseUrl(context) + "app/coins.php", CoinsResponse.class);
        param("userkey", userKey);
    }
}
