/*
 * Base class for the post-list requests. Each subclass gives a request id, an endpoint URL and its
 * parameters. Every subclass parses into PostListResponse, with cacheAnswer switched on here for
 * all of them.
 */
package com.torrorex.faceswaper.request;

import android.content.Context;

import com.torrorex.faceswaper.net.postlist.PostListResponse;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** A request for one of the community's post lists. Its last answer is kept as its cache. */
public class CommunityRequest extends HttpRequest<PostListResponse> {

    protected CommunityRequest(Context context, int requestId, String url) {
        super(context, requestId, url, PostListResponse.class);
        // Set in the base constructor, so no subclass has to remember to turn on caching.
        cacheAnswer = true;
    }
}
