/*
 * Asks app/messagelist.php for one user's messages of one type under request id 10029. The type is
 * sent as given, with no check here, and the answer parses into MessageListResponse.
 */
package com.torrorex.faceswaper.request.messagelist;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** The messages of one type (0 gift, 1 like, 2 follow) sent to userId, newest first. */
public class MessageListRequest extends HttpRequest<MessageListResponse> {

    public MessageListRequest(Context context, int userId, int type) {
        super(context, 10029, ServerConfig.getBaseUrl(context) + "app/messagelist.php", MessageListResponse.class);
        param("userId", userId);
        param("type", type);
    }
}
