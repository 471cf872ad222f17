/*
 * Stand-in for the Qiniu upload SDK's ResponseInfo: how one upload ended. A status of 200 without an
 * error is a stored file; a negative status is an upload that never got an answer (-1 network or file
 * error, -2 cancelled), as in the SDK.
 */
package com.qiniu.android.http;

public final class ResponseInfo {
    private final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }
}
