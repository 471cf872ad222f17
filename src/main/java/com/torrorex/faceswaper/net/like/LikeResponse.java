/*
 * A caller can swap its copy of the post for this one, since CommunityPost equality matches on id
 * alone.
 */
package com.torrorex.faceswaper.net.like;

import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.photo.httplibrary.core.HttpResponse;

/** The liked post as it is now, the user's gold balance and the gold the like earned. */
public class LikeResponse extends HttpResponse {
    public CommunityPost post;
    public int gold;
    public int rewardGold;
}
