/*
 * Takes no parameters, since the catalogue is the same for all users; setting cacheAnswer in the
 * constructor turns on the library's keeping of the last answer.
 */
package com.torrorex.faceswaper.net.giftlist;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** Asks the server for the gifts on offer and their prices in gold; the last answer is kept as the cache. */
public class GiftListRequest extends HttpRequest<GiftListResponse> {

    public GiftListRequest(Context context) {
        super(context, 10034, ServerConfig.getBaseUrl(context) + "app/giftlist.php", GiftListResponse.class);
        cacheAnswer = true;
    }
}
