/*
 * Response model whose code and userId the library fills. Check code before using userId.
 */
package com.torrorex.faceswaper.request.validate;

import com.torrorex.photo.httplibrary.core.HttpResponse;

/** code: 0 the code was mailed (userId is the account's user), -1 no account given, -3 no such account. */
public class GetValidateResponse extends HttpResponse {
    public int code;
    public int userId;
}
