/*
 * Takes the whole post but sends only its id; the reply returns the post's updated state and the
 * gold the like paid.
 */
package com.torrorex.faceswaper.net.like;

import android.content.Context;

import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** Likes a post; a user's like counts once. */
public class LikeRequest extends HttpRequest<LikeResponse> {

    public LikeRequest(Context context, int userId, CommunityPost post) {
        super(context, 10014, ServerConfig.getBaseUrl(context) + "app/like.php", LikeResponse.class);
        param("userId", userId);
        param("postId", post.id);
    }
}
