/*
 * The list starts empty, so a reply without users reads as an empty ranking rather than null.
 */
package com.torrorex.faceswaper.net.contribution;

import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.ArrayList;
import java.util.List;

/** The answer to ContributionRequest: the givers in rank order, contribution being the gold given. */
public class ContributionResponse extends HttpResponse {
    public List<UserInfo> users = new ArrayList<>();
}
