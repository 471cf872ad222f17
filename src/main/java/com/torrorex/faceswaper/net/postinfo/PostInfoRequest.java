/*
 * Reloads a single post for userId, so its liked flag reflects that user; the reply wraps the post
 * in a list, which is empty when the post was deleted.
 */
package com.torrorex.faceswaper.net.postinfo;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** One post, as userId sees it (whether they liked it). */
public class PostInfoRequest extends HttpRequest<PostInfoResponse> {

    public PostInfoRequest(Context context, int postId, int userId) {
        super(context, 10029, ServerConfig.getBaseUrl(context) + "app/postinfo.php", PostInfoResponse.class);
        param("postId", postId);
        param("userId", userId);
    }
}
