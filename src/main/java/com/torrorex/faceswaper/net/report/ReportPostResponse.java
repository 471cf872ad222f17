/*
 * result is an Object; convert it to a number before comparing.
 */
package com.torrorex.faceswaper.net.report;

import com.torrorex.photo.httplibrary.core.HttpResponse;

/** result: the number of users who have reported the post. */
public class ReportPostResponse extends HttpResponse {
    public Object result;
}
