/*
 * Each load call starts a new worker thread that builds the list and posts it to the given
 * handler, so the listener runs on that handler's thread. Building the list creates
 * filesDir/aac_music if needed, then walks AppConfig.musicFiles from slot 1. Each missing file is
 * written from the bundled raw track. Files already present are reused as they are, so each file
 * is copied only once.
 */
package com.torrorex.faceswaper.loader;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.AppConfig;
import com.torrorex.faceswaper.listener.DataListener;
import com.torrorex.faceswaper.model.MusicItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The local music list: first the "no music" entry (id -1, no file), then the default track of each
 * sticker slot (id = slot), installed from the app's resources into filesDir/aac_music, where the
 * camera plays them from. A track that can't be installed is left out; the listener always hears.
 */
public class DataLoaderImpl implements DataLoader {
    private static final String TAG = "DataLoaderImpl";

    @Override
    public void load(final Context context, final Handler handler, final DataListener listener) {
        // The application context, so the worker thread doesn't keep an activity alive.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<MusicItem> list = loadMusic(appContext);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDataLoaded(list);
                    }
                });
            }
        }).start();
    }

    private static List<MusicItem> loadMusic(Context context) {
        List<MusicItem> list = new ArrayList<>();
        MusicItem none = new MusicItem();
        none.id = -1;
        none.name = context.getString(R.string.music_no_music);
        none.path = "";
        none.downloadState = 2;
        list.add(none);
        File dir = new File(context.getFilesDir(), "aac_music");
        dir.mkdirs();
        // Slot 0 is the empty sticker and has no file, so the loop starts at 1; with 31 entries,
        // up to 30 tracks follow the no-music entry.
        for (int slot = 1; slot < AppConfig.musicFiles.length; slot++) {
            String fileName = AppConfig.musicFiles[slot];
            File file = new File(dir, fileName);
            try {
                if (!file.exists()) {
                    install(context, file);
                }
            } catch (IOException e) {
                Log.w(TAG, "can't install " + file, e);
                // A failed slot is skipped rather than ending the loop, so the other tracks still
                // load.
                continue;
            }
            MusicItem item = new MusicItem();
            item.id = slot;
            // The display name is the file name up to its last dot, e.g. "hartshorn.mp3" gives
            // "hartshorn".
            item.name = fileName.substring(0, fileName.lastIndexOf('.'));
            item.path = file.getPath();
            item.downloadState = 2;
            list.add(item);
        }
        return list;
    }

    /** Writes the bundled track under a temporary name first, so a broken copy never counts. */
    private static void install(Context context, File file) throws IOException {
        // A temp file left by an earlier failed copy is simply overwritten, since FileOutputStream
        // truncates it.
        File temp = new File(file.getPath() + "_temp");
        InputStream in = context.getResources().openRawResource(R.raw.music_default_track);
        OutputStream out = new FileOutputStream(temp);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
        // If the rename fails, the temp file is removed, and the IOException makes loadMusic skip
        // this slot.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("can't rename " + temp);
        }
    }
}
