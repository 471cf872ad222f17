// Stand-in for the AAC music player (not served anywhere): one player for the whole app, over
// android.media.MediaPlayer. It plays one file at a time; a registered MusicCallback hears on the
// main thread when a file starts and when it has played to its end.
package com.spoledge.aacplayer;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MusicPlayer {

    public interface MusicCallback {
        void musicStarted(String path);

        void musicStoped(String path);
    }

    private static final String TAG = "MusicPlayer";
    private static MusicPlayer instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<MusicCallback> callbacks = new ArrayList<>();
    private MediaPlayer player;
    private String currentPath;

    public static synchronized MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    /** Adding a callback twice keeps one registration. */
    public synchronized void registerCallback(MusicCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void unRegCallback(MusicCallback callback) {
        callbacks.remove(callback);
    }

    /** Plays path from its start, in place of whatever was playing. A file that can't be played is logged. */
    public synchronized void startPlayer(final String path) {
        release();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "can't play " + path, e);
            mediaPlayer.release();
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onFinished(mediaPlayer, path);
            }
        });
        player = mediaPlayer;
        currentPath = path;
        mediaPlayer.start();
        notifyStarted(path);
    }

    /** Plays path again from its start; if another file (or none) is loaded, starts path. */
    public synchronized void restartPlayer(String path) {
        if (player != null && TextUtils.equals(path, currentPath)) {
            player.seekTo(0);
            player.start();
            notifyStarted(path);
        } else {
            startPlayer(path);
        }
    }

    /** Stops path if it is the one playing; an empty path stops whatever plays. */
    public synchronized void stopPlayer(String path) {
        if (TextUtils.isEmpty(path) || TextUtils.equals(path, currentPath)) {
            release();
        }
    }

    private synchronized void onFinished(MediaPlayer mediaPlayer, final String path) {
        if (mediaPlayer != player) {
            return;
        }
        release();
        for (final MusicCallback callback : new ArrayList<>(callbacks)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.musicStoped(path);
                }
            });
        }
    }

    private void notifyStarted(final String path) {
        for (final MusicCallback callback : new ArrayList<>(callbacks)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.musicStarted(path);
                }
            });
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
            currentPath = null;
        }
    }
}
