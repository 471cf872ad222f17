/*
 * Check code first; result is meaningful only when code is 0.
 */
package com.torrorex.faceswaper.net.examine;

import com.torrorex.photo.httplibrary.core.HttpResponse;

/** code 0 when the call was understood; result 1 when the post was passed, 0 when it no longer waits for review. */
public class ExamineResponse extends HttpResponse {
    public int code;
    public int result;
}
