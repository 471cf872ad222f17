/*
 * Clears one message type for userId and reuses MessageResponse, whose type field reports which
 * type was emptied, so one listener can serve several clear calls.
 */
package com.torrorex.faceswaper.net.message;

import android.content.Context;

import com.torrorex.faceswaper.net.community.MessageResponse;
import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** Deletes userId's messages of one type; the answer names the type cleared. */
public class ClearMessageRequest extends HttpRequest<MessageResponse> {

    public ClearMessageRequest(Context context, int userId, int type) {
        super(context, 10026, ServerConfig.getBaseUrl(context) + "app/clearmessage.php", MessageResponse.class);
        param("userId", userId);
        param("type", type);
    }
}
