/*
 * Spends the sender's gold on a gift for receiverId on postId; all four ids are sent under
 * lowercase parameter names, and the response tells whether the balance covered the price.
 */
package com.torrorex.faceswaper.net.sendgift;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** Gives a gift to a post's owner; the server takes its price from the sender's gold. */
public class SendGiftRequest extends HttpRequest<SendGiftResponse> {

    public SendGiftRequest(Context context, int senderId, int receiverId, int postId, int giftId) {
        super(context, 10035, ServerConfig.getBaseUrl(context) + "app/sendgift.php", SendGiftResponse.class);
        param("senderid", senderId);
        param("receiverid", receiverId);
        param("postid", postId);
        param("giftid", giftId);
    }
}
