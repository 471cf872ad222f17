/*
 * Polls the server for userId's unread-message flag; the answer arrives as MessageResponse, whose
 * newMessageFlag drives the badge while its type field goes unused here.
 */
package com.torrorex.faceswaper.net.community;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** Asks whether userId has messages they have not read yet (for the message badge). */
public class NewMessageRequest extends HttpRequest<MessageResponse> {

    public NewMessageRequest(Context context, int userId) {
        super(context, 10029, ServerConfig.getBaseUrl(context) + "app/newmessage.php", MessageResponse.class);
        param("userId", userId);
    }
}
