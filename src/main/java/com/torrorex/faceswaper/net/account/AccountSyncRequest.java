/*
 * Builds the account sync call from the configured server base; the library sends it and parses
 * the reply as a bare HttpResponse, since no fields of it are read.
 */
package com.torrorex.faceswaper.net.account;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;
import com.torrorex.photo.httplibrary.core.HttpResponse;

/**
 * Sends what the app kept for a pending account sync (DailyCounterPrefs' sync key) to the server
 * under the logged-in user. The screens read only that it succeeded, so the answer is not read.
 */
public class AccountSyncRequest extends HttpRequest<HttpResponse> {

    /**
     * data is sent exactly as given, so passing getSyncKey's "" sends an empty value rather than
     * skipping the call.
     */
    public AccountSyncRequest(Context context, int userId, String data) {
        super(context, 10025, ServerConfig.getBaseUrl(context) + "app/accountsync.php", HttpResponse.class);
        param("userId", userId);
        param("data", data);
    }
}
