/*
 * On -2 the balance fell short, so keep the local gold and score.
 */
package com.torrorex.faceswaper.net.sendgift;

import com.torrorex.photo.httplibrary.core.HttpResponse;

/** code 0: sent, gold is the sender's new balance and score the gold given in gifts so far; -2: not enough gold. */
public class SendGiftResponse extends HttpResponse {
    public int code;
    public int gold;
    public int score;
}
