/*
 * Builds the publish request. Only user.id is taken from the UserInfo. The media and cover keys
 * are sent as given, so the uploads that produced them must be finished first. The caption goes
 * out as the title parameter and the kind as kind. The answer parses into ReleaseResponse.
 */
package com.torrorex.faceswaper.request.release;

import android.content.Context;

import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/**
 * Publishes an uploaded photo or video (request 10010, app/release.php): the storage keys of the
 * media and of its cover (empty when there is no cover), the caption, and the kind (1 video, else a
 * photo).
 */
public class ReleaseRequest extends HttpRequest<ReleaseResponse> {

    public ReleaseRequest(Context context, UserInfo user, String mediaKey, String coverKey, String topic, int kind) {
        super(context, 10010, ServerConfig.getBaseUrl(context) + "app/release.php", ReleaseResponse.class);
        param("userId", user.id);
        param("key", mediaKey);
        param("cover", coverKey);
        param("title", topic);
        param("kind", kind);
    }
}
