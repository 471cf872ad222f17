/*
 * One endpoint serves three follow actions; the enum constant's name, such as "TYPE_ADD", is sent
 * as the type parameter, so renaming a constant changes what the server receives.
 */
package com.torrorex.faceswaper.net.follow;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** Follows (TYPE_ADD) or unfollows (TYPE_DEL) a user, or asks whether userId follows them (TYPE_CHECK). */
public class FollowRequest extends HttpRequest<FollowResponse> {

    public enum FollowType {
        TYPE_CHECK, TYPE_ADD, TYPE_DEL
    }

    public FollowRequest(Context context, int userId, int toUserId, FollowType type) {
        super(context, 10024, ServerConfig.getBaseUrl(context) + "app/follow.php", FollowResponse.class);
        param("userId", userId);
        param("toUserId", toUserId);
        param("type", type.name());
    }
}
