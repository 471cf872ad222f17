/*
 * Called by DataLoaderImpl on the thread of the Handler given to load.
 */
package com.torrorex.faceswaper.listener;

import com.torrorex.faceswaper.model.MusicItem;

import java.util.List;

/** Hears the music list that a DataLoader has loaded. */
public interface DataListener {
    void onDataLoaded(List<MusicItem> musicList);
}
