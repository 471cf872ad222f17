/*
 * postId ties the answer to its request; records starts empty, so a post without gifts gives an
 * empty barrage rather than null.
 */
package com.torrorex.faceswaper.net.giftrecord;

import com.torrorex.faceswaper.model.Gift;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.ArrayList;
import java.util.List;

/** The post asked for, and its gifts: who gave which gift (userId, userName, headUrl) and how many (count). */
public class GiftRecordResponse extends HttpResponse {
    public int postId;
    public List<Gift> records = new ArrayList<>();
}
