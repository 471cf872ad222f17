/*
 * Fetches the received-gifts summary for a profile; unlike the catalogue request of the same name,
 * it takes a user id and does not keep its answer as a cache.
 */
package com.torrorex.faceswaper.net.gift;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/**
 * The gifts userId has received, one entry per kind of gift with how many came. (The catalogue of
 * gifts and their prices is net.giftlist's GiftListRequest.)
 */
public class GiftListRequest extends HttpRequest<GiftListResponse> {

    public GiftListRequest(Context context, int userId) {
        super(context, 10036, ServerConfig.getBaseUrl(context) + "app/usergifts.php", GiftListResponse.class);
        param("userId", userId);
    }
}
