/*
 * Closes a review round for the logged-in user; the id is read from UserManager when the request
 * is built, so a later login change does not affect a request already made, and no reply fields
 * are read.
 */
package com.torrorex.faceswaper.net.flush;

import android.content.Context;

import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;
import com.torrorex.photo.httplibrary.core.HttpResponse;

/**
 * Ends the current user's review round: the posts the review list showed them and they did not pass
 * are rejected (taken out of the feed).
 */
public class FlushRequest extends HttpRequest<HttpResponse> {

    public FlushRequest(Context context) {
        super(context, 10049, ServerConfig.getBaseUrl(context) + "app/flush.php", HttpResponse.class);
        param("userId", UserManager.getInstance().getUserInfo(context).id);
    }
}
