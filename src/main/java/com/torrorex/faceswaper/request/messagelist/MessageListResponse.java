/*
 * Response model for MessageListRequest. The library fills messages, which stays null when the
 * answer does not set it.
 */
package com.torrorex.faceswaper.request.messagelist;

import com.torrorex.faceswaper.model.MessageInfo;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.List;

public class MessageListResponse extends HttpResponse {
    public List<MessageInfo> messages;
}
