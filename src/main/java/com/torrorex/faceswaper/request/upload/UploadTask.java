/*
 * Builds the start-up report from five strings the caller supplies; NetworkUtils and DeviceUtils
 * have getters for each of them. The parameter names differ from the Java names (androidid,
 * userid) and must match what the server reads. ID is public so an answer can be matched to this
 * request.
 */
package com.torrorex.faceswaper.request.upload;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;
import com.torrorex.photo.httplibrary.core.HttpResponse;

/**
 * The start-up report (app/upload.php): the device's country, install channel, Android id,
 * install key and user id. Its answer carries nothing the app reads.
 */
public class UploadTask extends HttpRequest<HttpResponse> {
    public static final int ID = 10001;

    public UploadTask(Context context, String cc, String channel, String androidId, String key, String userId) {
        super(context, ID, ServerConfig.getBaseUrl(context) + "app/upload.php", HttpResponse.class);
        param("cc", cc);
        param("channel", channel);
        param("androidid", androidId);
        param("key", key);
        param("userid", userId);
    }
}
