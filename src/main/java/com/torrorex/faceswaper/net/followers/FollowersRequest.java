/*
 * Two ids are sent: userId picks whose followers are listed, and myUserId decides each entry's
 * following flag.
 */
package com.torrorex.faceswaper.net.followers;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** The users who follow userId; each one's following flag says whether myUserId follows them. */
public class FollowersRequest extends HttpRequest<FollowersResponse> {

    public FollowersRequest(Context context, int userId, int myUserId) {
        super(context, 10028, ServerConfig.getBaseUrl(context) + "app/followers.php", FollowersResponse.class);
        param("userId", userId);
        param("myUserId", myUserId);
    }
}
