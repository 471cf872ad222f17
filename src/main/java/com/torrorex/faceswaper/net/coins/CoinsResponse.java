/*
 * Balance answer; read coins only when code is 0, since -1 means no user holds it.
 */
package com.torrorex.faceswaper.net.coins;

import com.torrorex.photo.httplibrary.core.HttpResponse;

/** code 0: coins is the user's gold balance; -1: no such user. */
public class CoinsResponse extends HttpResponse {
    public int code;
    public int coins;
}
