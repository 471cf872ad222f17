/*
 * Second step of an avatar change: once the image is uploaded under key, this call binds that key
 * to userId, and the answer carries the new image URL.
 */
package com.torrorex.faceswaper.net.avatar;

import android.content.Context;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

/** Makes the file uploaded under key (through the Qiniu client) the user's avatar. */
public class UploadAvatarRequest extends HttpRequest<UploadAvatarResponse> {

    public UploadAvatarRequest(Context context, int userId, String key) {
        super(context, 10013, ServerConfig.getBaseUrl(context) + "app/uploadavatar.php", UploadAvatarResponse.class);
        param("userId", userId);
        param("key", key);
    }
}
