/*
 * Builds the limit-check request on the configured base URL. The install key comes from
 * NetworkUtils.getKey, so the first call ever also creates and stores that key. The caller passes
 * the limit state to send, and CacheRecord carries back the state the server sets.
 */
package com.torrorex.faceswaper.request.cache;

import android.content.Context;

import com.torrorex.faceswaper.util.NetworkUtils;
import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/**
 * The daily limit check (app/limit.php): sends the install key and the limit state the app holds;
 * the answer ({@link CacheRecord}) is the state the server sets for it.
 */
public class CacheWriteTask extends HttpRequest<CacheRecord> {
    public static final int ID = 10002;

    public CacheWriteTask(Context context, int limitState) {
        super(context, ID, ServerConfig.getBaseUrl(context) + "app/limit.php", CacheRecord.class);
        param("key", NetworkUtils.getKey(context));
        param("state", limitState);
    }
}
