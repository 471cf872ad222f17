/*
 * Request and response for a task reward. The user id, task type and app id go to
 * app/taskreward.php under the server's base URL, and the answer reports the balance and what was
 * just paid.
 */
package com.torrorex.faceswaper.api;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;
import com.torrorex.photo.httplibrary.core.HttpResponse;

/** The reward for a done gold task: sharing the app (task 4) or installing an offered app (task 5, with its id). */
public class ShareRewardApi {

    public static class ApkRequest extends HttpRequest<ApkResponse> {

        public ApkRequest(Context context, int userId, int taskType, int appId) {
            super(context, 10046, ServerConfig.getBaseUrl(context) + "app/taskreward.php", ApkResponse.class);
            param("userid", userId);
            param("type", taskType);
            // appid is always sent, whichever task type is given.
            param("appid", appId);
        }
    }

    /** gold: the new balance; rewardGold: the gold just earned, 0 when the task was already paid. */
    public static class ApkResponse extends HttpResponse {
        public int gold;
        public int rewardGold;
    }
}
