/*
 * Requests the follow feed from app/followposts.php. Unlike the hot-posts request, the caller
 * chooses the request id here. Caching comes from CommunityRequest.
 */
package com.torrorex.faceswaper.request.follow;

import android.content.Context;

import com.torrorex.faceswaper.request.CommunityRequest;
import com.torrorex.faceswaper.util.ServerConfig;

/** The posts of the users that userId follows. */
public class FollowPostsRequest extends CommunityRequest {

    public FollowPostsRequest(Context context, int requestId, int userId) {
        super(context, requestId, ServerConfig.getBaseUrl(context) + "app/followposts.php");
        param("userId", userId);
    }
}
