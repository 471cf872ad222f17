/*
 * Result of an avatar update; headUrl is meaningful only when status is 1.
 */
package com.torrorex.faceswaper.net.avatar;

import com.torrorex.photo.httplibrary.core.HttpResponse;

/** status 1: the avatar is now the image at headUrl. */
public class UploadAvatarResponse extends HttpResponse {
    public int status;
    public String headUrl;
}
