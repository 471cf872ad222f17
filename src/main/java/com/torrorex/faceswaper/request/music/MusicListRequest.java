/*
 * Fetches the online music list and ties each track to a local file while parsing. parse first
 * lets the base class turn the text into MusicListResponse. It then returns null instead of an
 * answer without a list. Otherwise it marks every MusicItem against the aac_music folder, so the
 * cached answer already carries each track's path and download state.
 */
package com.torrorex.faceswaper.request.music;

import android.content.Context;
import android.net.Uri;

import com.torrorex.faceswaper.model.MusicItem;
import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;

import java.io.File;

/**
 * Asks the server (app/musiclist.php) for the online music list; request id 10027. The last good
 * answer is kept for getCache(). A track is kept under filesDir/aac_music by the name its URL ends
 * with: each item's path is set to that file, and it counts as downloaded when the file is there.
 */
public class MusicListRequest extends HttpRequest<MusicListResponse> {

    public MusicListRequest(Context context) {
        super(context, 10027, ServerConfig.getBaseUrl(context) + "app/musiclist.php", MusicListResponse.class);
        cacheAnswer = true;
    }

    /** An answer without a list is malformed. */
    @Override
    protected MusicListResponse parse(String text) throws Exception {
        MusicListResponse response = super.parse(text);
        if (response == null || response.musicList == null) {
            return null;
        }
        // The folder is only named here, never created. When it is missing, no file exists and
        // every item gets state 0.
        File dir = new File(context.getFilesDir(), "aac_music");
        for (MusicItem item : response.musicList) {
            // The file name is the URL's last path segment. For example, a url ending in
            // "/songs/a.aac" maps to filesDir/aac_music/a.aac.
            File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
            item.path = file.getPath();
            // Checked once per parse, so a file that appears later is not reflected until the list
            // is parsed again.
            item.downloadState = file.exists() ? 2 : 0;
        }
        return response;
    }
}
