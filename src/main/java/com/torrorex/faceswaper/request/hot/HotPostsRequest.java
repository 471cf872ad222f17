/*
 * Requests the featured posts under the fixed request id 10047. The user id is read from
 * UserManager once, when the request is built, so a later change of user does not alter a request
 * already made. Caching comes from CommunityRequest.
 */
package com.torrorex.faceswaper.request.hot;

import android.content.Context;

import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.request.CommunityRequest;
import com.torrorex.faceswaper.util.ServerConfig;

/** The featured posts, as the current user sees them (whether they liked each one). */
public class HotPostsRequest extends CommunityRequest {

    public HotPostsRequest(Context context) {
        super(context, 10047, ServerConfig.getBaseUrl(context) + "app/hotposts.php");
        param("userId", UserManager.getInstance().getUserInfo(context).id);
    }
}
