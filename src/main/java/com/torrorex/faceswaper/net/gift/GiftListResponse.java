/*
 * One entry per kind of gift received; the list stays null unless the reply fills it.
 */
package com.torrorex.faceswaper.net.gift;

import com.torrorex.faceswaper.model.Gift;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.List;

/** The answer to GiftListRequest. */
public class GiftListResponse extends HttpResponse {
    public List<Gift> gifts;
}
