/*
 * When status is 1, show userName rather than the typed text.
 */
package com.torrorex.faceswaper.net.name;

import com.torrorex.photo.httplibrary.core.HttpResponse;

/** status 1: the name was changed to userName. */
public class ModifyNameResponse extends HttpResponse {
    public int status;
    public String userName;
}
