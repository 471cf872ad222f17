/*
 * Sends the new name exactly as given, with no trimming or length check here; ModifyNameResponse
 * reports whether the change took and what name is stored.
 */
package com.torrorex.faceswaper.net.name;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** Changes the user's display name. */
public class ModifyNameRequest extends HttpRequest<ModifyNameResponse> {

    public ModifyNameRequest(Context context, int userId, String name) {
        super(context, 10023, ServerConfig.getBaseUrl(context) + "app/modifyname.php", ModifyNameResponse.class);
        param("userId", userId);
        param("name", name);
    }
}
