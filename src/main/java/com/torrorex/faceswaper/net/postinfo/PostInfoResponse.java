/*
 * Check for an empty list before reading the first entry; at most one post is expected.
 */
package com.torrorex.faceswaper.net.postinfo;

import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.ArrayList;
import java.util.List;

/** The asked-for post, or an empty list when it no longer exists. */
public class PostInfoResponse extends HttpResponse {
    public List<CommunityPost> posts = new ArrayList<>();
}
