/*
 * Logs one user-to-user action against the configured server base; every argument becomes a form
 * parameter under its own name, and the reply carries no fields the app reads.
 */
package com.torrorex.faceswaper.net.actionlog;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;
import com.torrorex.photo.httplibrary.core.HttpResponse;

/**
 * Records a confirmed action of a user towards another user: type 1 liked their post, 2 followed
 * them, 3 reported their post (postId 0 when no post is involved). The server turns these into the
 * target user's messages.
 */
public class ActionLogRequest extends HttpRequest<HttpResponse> {

    /**
     * type must be one of 1, 2 or 3; for a follow (type 2) no post is involved, so pass postId 0,
     * and the same goes for any other action without a post.
     */
    public ActionLogRequest(Context context, int userId, String userName, int targetUserId, int postId, int type) {
        super(context, 10019, ServerConfig.getBaseUrl(context) + "app/actionlog.php", HttpResponse.class);
        param("userId", userId);
        param("userName", userName);
        param("targetUserId", targetUserId);
        param("postId", postId);
        param("type", type);
    }
}
