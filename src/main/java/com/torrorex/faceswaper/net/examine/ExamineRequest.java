/*
 * Approves one pending post; the reviewer's id, the post and its author go together, and the
 * reply's result tells whether the pass took effect.
 */
package com.torrorex.faceswaper.net.examine;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** Passes a post in review: userId is the reviewer, authorId the post's author. */
public class ExamineRequest extends HttpRequest<ExamineResponse> {

    public ExamineRequest(Context context, int userId, int postId, int authorId) {
        super(context, 10043, ServerConfig.getBaseUrl(context) + "app/examine.php", ExamineResponse.class);
        param("userId", userId);
        param("postId", postId);
        param("authorId", authorId);
    }
}
