/*
 * Shared answer of the badge check and the clear call; each caller reads only the field its own
 * request fills.
 */
package com.torrorex.faceswaper.net.community;

import com.torrorex.photo.httplibrary.core.HttpResponse;

/**
 * The answer of the message endpoints: newMessageFlag is 1 when there are unread messages, else 0;
 * type is the message type a clear request emptied.
 */
public class MessageResponse extends HttpResponse {
    public int newMessageFlag;
    public int type;
}
