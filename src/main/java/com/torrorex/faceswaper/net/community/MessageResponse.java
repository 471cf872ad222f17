package com.torrorex.faceswaper.net.community;

import com.torrorex.photo.httplibrary.core.HttpResponse;

/** newMessageFlag is 1 when there are unread messages, else 0. */
public class MessageResponse extends HttpResponse {
    public int newMessageFlag;
}
