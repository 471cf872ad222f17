/*
 * Stand-in for the Qiniu upload SDK's UpCompletionHandler: told on the main thread how an upload
 * ended, with the storage's JSON answer (null unless the upload is OK).
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
