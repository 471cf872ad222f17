/*
 * Asks the server to remove postId on behalf of userId; the response echoes the deleted post's id,
 * which tells the caller which entry to drop from its list.
 */
package com.torrorex.faceswaper.net.delete;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** Deletes a post of userId's own; the server refuses anyone else's post. */
public class DeletePostRequest extends HttpRequest<DeletePostResponse> {

    public DeletePostRequest(Context context, int userId, int postId) {
        super(context, 10022, ServerConfig.getBaseUrl(context) + "app/deletepost.php", DeletePostResponse.class);
        param("userId", userId);
        param("postId", postId);
    }
}
