/*
 * Sends no parameters, so every caller gets the same ranking; the reply is parsed into
 * ContributionResponse's ordered user list.
 */
package com.torrorex.faceswaper.net.contribution;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** The contribution ranking: the users who gave gifts, most gold first. */
public class ContributionRequest extends HttpRequest<ContributionResponse> {

    public ContributionRequest(Context context) {
        super(context, 10044, ServerConfig.getBaseUrl(context) + "app/contribution.php", ContributionResponse.class);
    }
}
