/*
 * Loads a user's posts for a profile; the caller's requestId tells concurrent loads apart, and
 * page starts at 0, unlike the review list, which starts at 1.
 */
package com.torrorex.faceswaper.protocol.userpost;

import android.content.Context;

import com.torrorex.faceswaper.net.postlist.PostListResponse;
import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/**
 * The posts of userId, newest first, as viewerId sees them. The caller picks the request id; page 0
 * is the first page (the server answers all of them at once).
 */
public class UserPostRequest extends HttpRequest<PostListResponse> {

    /**
     * Mind the argument order: viewerId comes before context, and userId comes last.
     */
    public UserPostRequest(int viewerId, Context context, int page, int requestId, int userId) {
        super(context, requestId, ServerConfig.getBaseUrl(context) + "app/userposts.php", PostListResponse.class);
        param("viewerId", viewerId);
        param("page", page);
        param("userId", userId);
    }
}
