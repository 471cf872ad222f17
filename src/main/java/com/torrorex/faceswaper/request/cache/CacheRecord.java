/*
 * Response model for the limit check. The library fills state from the server's answer to
 * CacheWriteTask.
 */
package com.torrorex.faceswaper.request.cache;

import com.torrorex.photo.httplibrary.core.HttpResponse;

/** The server's answer to {@link CacheWriteTask}: the limit state, 2 when the app is to run limited. */
public class CacheRecord extends HttpResponse {
    public int state;
}
