/*
 * Reports ad impressions or clicks per placement to the configured server; count lets several
 * events of one kind go in one call, e.g. event 2 with count 3 for three impressions.
 */
package com.torrorex.faceswaper.net.adlog;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;
import com.torrorex.photo.httplibrary.core.HttpResponse;

/** Tells the server about an ad event of a placement: 2 an ad was shown, 1 it was clicked; count is how many. */
public class AdLogRequest extends HttpRequest<HttpResponse> {

    public AdLogRequest(Context context, String placementId, int event, int count) {
        super(context, 10038, ServerConfig.getBaseUrl(context) + "app/adlog.php", HttpResponse.class);
        param("placementId", placementId);
        param("event", event);
        param("count", count);
    }
}
