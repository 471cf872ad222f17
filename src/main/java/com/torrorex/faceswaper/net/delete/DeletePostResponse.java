/*
 * Gives the caller the id of the list entry to remove.
 */
package com.torrorex.faceswaper.net.delete;

import com.torrorex.photo.httplibrary.core.HttpResponse;

/** The id of the deleted post. */
public class DeletePostResponse extends HttpResponse {
    public int postId;
}
