/*
 * Loads one review page for the logged-in user, whose id is read from UserManager when the request
 * is built; the caller's requestId is passed through, so separate page loads can be told apart.
 */
package com.torrorex.faceswaper.net.posts;

import android.content.Context;

import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.net.postlist.PostListResponse;
import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** One page (from 1) of the posts waiting for review, newest first, for the current user as reviewer. */
public class PostListRequest extends HttpRequest<PostListResponse> {

    /**
     * page counts from 1 here, while UserPostRequest treats 0 as the first page.
     */
    public PostListRequest(Context context, int page, int requestId) {
        super(context, requestId, ServerConfig.getBaseUrl(context) + "app/reviewposts.php", PostListResponse.class);
        param("userId", UserManager.getInstance().getUserInfo(context).id);
        param("page", page);
    }
}
