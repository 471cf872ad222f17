/*
 * Response model whose musicList the library fills. MusicListRequest.parse treats a null list as
 * malformed, and otherwise sets each item's path and downloadState.
 */
package com.torrorex.faceswaper.request.music;

import com.torrorex.faceswaper.model.MusicItem;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.List;

/** The server's answer to MusicListRequest: the online tracks. */
public class MusicListResponse extends HttpResponse {
    public List<MusicItem> musicList;
}
