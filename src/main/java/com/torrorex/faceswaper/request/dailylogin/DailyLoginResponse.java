/*
 * Response model: the library fills these public int fields from the answer, and a field it does
 * not set stays 0.
 */
package com.torrorex.faceswaper.request.dailylogin;

import com.torrorex.photo.httplibrary.core.HttpResponse;

/**
 * status 1 for a known user with its token: gold is the balance, rewardGold the gold earned by
 * this call (0 when today's reward was already given).
 */
public class DailyLoginResponse extends HttpResponse {
    public int status;
    public int gold;
    public int rewardGold;
}
