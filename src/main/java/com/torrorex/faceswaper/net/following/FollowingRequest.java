/*
 * The other direction of the followers call: userId picks whose followed users are listed, and
 * myUserId decides each entry's following flag.
 */
package com.torrorex.faceswaper.net.following;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** The users that userId follows; each one's following flag says whether myUserId follows them. */
public class FollowingRequest extends HttpRequest<FollowingResponse> {

    public FollowingRequest(Context context, int userId, int myUserId) {
        super(context, 10027, ServerConfig.getBaseUrl(context) + "app/following.php", FollowingResponse.class);
        param("userId", userId);
        param("myUserId", myUserId);
    }
}
