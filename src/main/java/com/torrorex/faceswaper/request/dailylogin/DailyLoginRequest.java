/*
 * Sends userId and token to the daily-login endpoint under request id 10039, and the answer parses
 * into DailyLoginResponse. NetworkUtils keeps the day of the last such request under login_date.
 */
package com.torrorex.faceswaper.request.dailylogin;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** The day's first login of a user, which earns the daily-login gold once a day. */
public class DailyLoginRequest extends HttpRequest<DailyLoginResponse> {

    public DailyLoginRequest(Context context, int userId, String token) {
        super(context, 10039, ServerConfig.getBaseUrl(context) + "app/dailylogin.php", DailyLoginResponse.class);
        param("userId", userId);
        param("token", token);
    }
}
