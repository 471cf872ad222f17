/*
 * Response model for publishing. Read code first; fields the answer leaves out keep their Java
 * defaults, 0 for the ints and null for post.
 */
package com.torrorex.faceswaper.request.release;

import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.photo.httplibrary.core.HttpResponse;

/**
 * The server's answer to ReleaseRequest: code 0 with the new post, -1 when the content is refused,
 * another code when the post could not be made; the gold the post earned (score) and the user's new
 * post status (0: unchanged).
 */
public class ReleaseResponse extends HttpResponse {
    public int code;
    public int score;
    public int postStatus;
    public CommunityPost post;
}
