/*
 * The list starts empty, so code that iterates the catalogue needs no null check when the reply
 * has no gifts.
 */
package com.torrorex.faceswaper.net.giftlist;

import com.torrorex.faceswaper.model.Gift;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.ArrayList;
import java.util.List;

/** The gifts on offer: id, name, price and thumbnail of each. */
public class GiftListResponse extends HttpResponse {
    public List<Gift> gifts = new ArrayList<>();
}
