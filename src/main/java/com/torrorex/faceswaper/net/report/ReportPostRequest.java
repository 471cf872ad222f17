/*
 * Files one user's report against a post; repeat reports by the same user do not raise the count,
 * which comes back in the response as result.
 */
package com.torrorex.faceswaper.net.report;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** Reports a post for review; a user's report of a post counts once. */
public class ReportPostRequest extends HttpRequest<ReportPostResponse> {

    public ReportPostRequest(Context context, int userId, int postId) {
        super(context, 10018, ServerConfig.getBaseUrl(context) + "app/report.php", ReportPostResponse.class);
        param("userId", userId);
        param("postId", postId);
    }
}
