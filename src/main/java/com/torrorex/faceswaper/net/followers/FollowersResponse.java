/*
 * users has no initial value, so it stays null unless the parsed reply fills it.
 */
package com.torrorex.faceswaper.net.followers;

import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.List;

/** The answer to FollowersRequest. */
public class FollowersResponse extends HttpResponse {
    public List<UserInfo> users;
}
