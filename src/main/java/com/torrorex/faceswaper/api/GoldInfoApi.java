/*
 * Request and response types for the gold info call. The request posts to app/goldinfo.php under
 * the server's base URL. Parsing also saves the four per-task gold values to DailyCounterPrefs
 * before the response reaches the caller, while the app list is only carried on the response.
 */
package com.torrorex.faceswaper.api;

import android.content.Context;

import com.torrorex.faceswaper.model.AppInfo;
import com.torrorex.faceswaper.prefs.DailyCounterPrefs;
import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.ArrayList;
import java.util.List;

/** The gold tasks: the gold each daily task pays, and the apps that pay gold for being installed. */
public class GoldInfoApi {

    /** Keeps the per-task gold of the answer in DailyCounterPrefs, where the gold screen reads it. */
    public static class GoldInfoRequest extends HttpRequest<GoldInfoResponse> {

        public GoldInfoRequest(Context context) {
            super(context, 10045, ServerConfig.getBaseUrl(context) + "app/goldinfo.php", GoldInfoResponse.class);
        }

        @Override
        protected GoldInfoResponse parse(String text) throws Exception {
            // The base class builds the response from the text first; if that throws, nothing is
            // saved.
            GoldInfoResponse response = super.parse(text);
            DailyCounterPrefs.setTaskGold(context, response.daySignGold, response.shareVideoGold,
                    response.likeVideoGold, response.shareAppGold);
            return response;
        }
    }

    public static class GoldInfoResponse extends HttpResponse {
        public int daySignGold;
        public int shareVideoGold;
        public int likeVideoGold;
        public int shareAppGold;
        /**
         * Starts as an empty list rather than null.
         */
        public List<AppInfo> appList = new ArrayList<>();
    }
}
