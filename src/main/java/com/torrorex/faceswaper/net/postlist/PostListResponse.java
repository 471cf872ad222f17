/*
 * Shared by the review list and the user post calls; posts starts empty, so callers need no null
 * check.
 */
package com.torrorex.faceswaper.net.postlist;

import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.ArrayList;
import java.util.List;

/** A list of posts, newest first. */
public class PostListResponse extends HttpResponse {
    public List<CommunityPost> posts = new ArrayList<>();
}
