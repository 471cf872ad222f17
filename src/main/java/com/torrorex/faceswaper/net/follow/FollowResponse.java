/*
 * type echoes the action asked for, which lets one handler tell a check apart from an add or
 * delete.
 */
package com.torrorex.faceswaper.net.follow;

import com.torrorex.photo.httplibrary.core.HttpResponse;

/** The answer to FollowRequest, for the user userId: result 1 when an add or delete was done, followStatus 1 when following. */
public class FollowResponse extends HttpResponse {
    public FollowRequest.FollowType type;
    public int userId;
    public int result;
    public int followStatus;
}
