/*
 * Fetches one post's gift records; the id is sent as lowercase postid, and the response echoes it,
 * so a late reply can be matched to its post.
 */
package com.torrorex.faceswaper.net.giftrecord;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** Asks for the gifts given to one post, shown as its barrage. */
public class GiftRecordRequest extends HttpRequest<GiftRecordResponse> {

    public GiftRecordRequest(Context context, int postId) {
        super(context, 10037, ServerConfig.getBaseUrl(context) + "app/giftrecord.php", GiftRecordResponse.class);
        param("postid", postId);
    }
}
